/*
 * Filters client log entries against log settings from the server and uploads the entries that
 * pass. A settings request goes out first. Its success is handled by an inner callback that
 * validates each entry and keeps those whose label verbosity allows sending. That callback then
 * makes a second request to either the multi-log or the single-log endpoint. Every local error and
 * the upload response are delivered to the caller's callback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogApi2 {
    private LogApi2() {}

    private static final String TAG = "as";

    /**
     * Checked before any network call: an array that fails checkNonEmptyObjectArray gives
     * INVALID_ARGUMENT, and more than 10 entries gives TOO_MANY_LOGS.
     */
    public static void sendFilteredLogs(final LogEntry[] logs, final boolean multi, final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyObjectArray(logs);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        if (logs.length > 10) {
            ResponseSender.respondWithError(callback, ErrorCode.TOO_MANY_LOGS, null);
            return;
        }

        // Wraps the caller's callback. A successful settings response triggers filtering and the
        // upload, while failures and getResponseCode are passed straight to the caller.
        final ResponseCallback callbackDelegator = new ResponseCallback() {
            @Override
            public final void onSuccess(int responseCode, HttpHeader[] headers, byte[] body) {
                String responseBody = ByteCodec.decode(body);
                try {
                    JSONObject json = new JSONObject(responseBody);
                    // Both keys are required. A missing key or non-integer value, including a
                    // non-integer label entry read further down, throws JSONException, which the
                    // outer catch reports along with the raw response body.
                    int verbosity = json.getInt("verbosity");
                    JSONObject verbosityMap = json.getJSONObject("verbosity_map");

                    // 各ログのverbosityを確認し、送信対象のログだけを抽出する。
                    // 不正なログやverbosity_mapにないラベルがあればエラーを返す
                    List<LogEntry> filtered = new ArrayList<LogEntry>();
                    for (LogEntry entry : logs) {
                        String label = entry.label;
                        String jsonData = entry.jsonData;
                        // One invalid entry aborts the whole batch, so nothing is sent, not even
                        // entries already accepted into filtered.
                        try {
                            ArgumentValidator.checkNonEmptyString(label);
                            ArgumentValidator.checkNonEmptyString(jsonData);
                        } catch (IllegalArgumentException e) {
                            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
                            return;
                        }

                        if (!verbosityMap.has(label)) {
                            ResponseSender.respondWithError(callback, ErrorCode.UNKNOWN_LOG_LABEL, null);
                            return;
                        }

                        int labelVerbosity = verbosityMap.getInt(label);
                        // A label level of 100 is always sent; otherwise the entry passes when the
                        // global verbosity reaches the label level. Example: verbosity 2 with map
                        // {a:3, b:1, c:100} keeps b and c and drops a.
                        if (labelVerbosity == 100 || verbosity >= labelVerbosity) {
                            filtered.add(entry);
                        }
                    }
                    if (filtered.size() > 0) {
                        if (multi) {
                            JSONArray logsArray = new JSONArray();
                            for (LogEntry entry : filtered) {
                                // The limit applies to the encoded form of jsonData: 64 * 1024 =
                                // 65536. One oversized entry fails the whole batch, and only multi
                                // mode makes this check.
                                if (ByteCodec.encode(entry.jsonData).length > 64 * 1024) {
                                    ResponseSender.respondWithError(callback, ErrorCode.LOG_DATA_TOO_LARGE, null);
                                    return;
                                }

                                try {
                                    JSONObject logJson = new JSONObject();
                                    // jsonData must parse as a JSON object and is nested in the
                                    // body as an object, not as a string.
                                    JSONObject jsonData = new JSONObject(entry.jsonData);
                                    logJson.put("label", entry.label);
                                    logJson.put("json_data", jsonData);
                                    logsArray.put(logJson);
                                } catch (JSONException e) {
                                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_LOG_JSON, null);
                                    return;
                                }
                            }

                            // Body shape: {"logs":[{"label":..., "json_data":{...}}, ...]}, in the
                            // order the entries passed the filter.
                            JSONObject bodyJson = new JSONObject();
                            try {
                                bodyJson.put("logs", logsArray);
                            } catch (JSONException e) {
                                ResponseSender.respondWithMessage(callback, e.getMessage());
                                return;
                            }

                            SakashoRequest req = new SakashoRequest();
                            req.path = "/v1/log/multi";
                            req.method = 1;
                            req.body = new CookedRequestBody(bodyJson.toString());
                            // The upload response goes directly to the caller's callback, not
                            // through the wrapper.
                            req.send(new CookedResponseDelegate(callback));
                        } else {
                            // singleの場合は先頭のログだけを送信する
                            LogEntry log = filtered.get(0);
                            // Only the first entry that passed the filter is sent. Later accepted
                            // entries are dropped without any error.
                            JSONObject jsonData;
                            try {
                                jsonData = new JSONObject(log.jsonData);
                            } catch (JSONException e) {
                                ResponseSender.respondWithError(callback, ErrorCode.INVALID_LOG_JSON, null);
                                return;
                            }
                            JSONObject bodyJson = new JSONObject();
                            try {
                                bodyJson.put("label", log.label);
                                bodyJson.put("json_data", jsonData);
                            } catch (JSONException e) {
                                ResponseSender.respondWithMessage(callback, "System error");
                                return;
                            }

                            SakashoRequest req = new SakashoRequest();
                            req.path = "/v1/log";
                            req.method = 1;
                            req.body = new CookedRequestBody(bodyJson.toString());
                            req.send(new CookedResponseDelegate(callback));
                        }
                    } else {
                        // When no entry passes, no upload is made. The caller gets success with
                        // the settings response's code and headers and an empty body.
                        callback.onSuccess(responseCode, headers, ByteCodec.EMPTY);
                    }
                } catch (JSONException e) {
                    ResponseSender.respondWithMessage(callback, "Can't parse response JSON or Label value not integer: " + responseBody);
                }
            }

            @Override
            public final void onFailure(int responseCode, String message, byte[] body) {
                callback.onFailure(responseCode, message, body);
            }

            @Override
            public final int getResponseCode() {
                return callback.getResponseCode();
            }
        };

        // Step 1. Get log settings
        StringBuilder url = new StringBuilder().append("/v1/log/settings");
        // Settings are fetched first. The entries are evaluated only when this response arrives,
        // inside callbackDelegator.
        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.cacheable = true;
        req.cacheGroup = "log";
        req.send(new CookedResponseDelegate(callbackDelegator, true));
    }
}
