/*
 * Validates a batch of LogEvent entries and posts them, with the device data from SakashoSystem,
 * as one request to /v1/hadoop_log/multi. The first invalid entry aborts the whole batch with its
 * own error code, and no request is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogApi {

    private static final String TAG = "ap";

    private LogApi() {
    }

    public static void sendLogs(LogEvent[] logs, ResponseCallback responseHandler) {
        if (logs == null) {
            // A null batch is treated as empty, which still sends a request with an empty logs
            // array.
            logs = new LogEvent[0];
        }
        JSONArray logsJSONObjects = new JSONArray();
        // The size check runs before any entry is read: 10 entries pass, while 11 give
        // TOO_MANY_LOGS.
        if (logs.length > 10) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.TOO_MANY_LOGS, null);
            return;
        }
        for (LogEvent log : logs) {
            String eventId = log.eventId;
            String jsonData = log.jsonData;
            // An id such as "_start" is rejected just like a null or empty one.
            if (eventId == null || eventId.length() == 0 || eventId.startsWith("_")) {
                ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_EVENT_ID, null);
                return;
            }
            // The flag starts true, so a null jsonData is rejected as INVALID_JSON along with text
            // that does not parse as a JSON object.
            boolean hasJsonError = true;
            if (jsonData != null) {
                try {
                    new JSONObject(jsonData);
                    hasJsonError = false;
                } catch (JSONException e) {
                    // missing or malformed data is reported below
                }
            }
            if (hasJsonError) {
                ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_JSON, null);
                return;
            }
            try {
                JSONObject logJson = new JSONObject();
                // The text is parsed again so that json_data is embedded as a nested object, not a
                // quoted string.
                JSONObject parsedData = new JSONObject(log.jsonData);
                logJson.put("event_id", log.eventId);
                logJson.put("json_data", parsedData);
                logsJSONObjects.put(logJson);
            } catch (JSONException e) {
                // entries that cannot be serialized are skipped
            }
        }
        JSONObject postObject = new JSONObject();
        JSONObject deviceData = SakashoSystem.getDeviceData();
        try {
            postObject.put("logs", logsJSONObjects);
            postObject.put("device_data", deviceData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseHandler, e.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/hadoop_log/multi";
        request.method = 1;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(responseHandler, true));
    }
}
