/*
 * Wraps the daily achievement endpoints as static calls. Each call builds a SakashoRequest from a
 * path, an optional JSON body and a method code, then hands the reply to the caller's
 * ResponseCallback through a CookedResponseDelegate. Argument checks run first; when one fails,
 * the callback gets ErrorCode.INVALID_ARGUMENT and no request is sent. Failures while building
 * JSON are reported with a plain message instead of an error code. No state is shared between
 * calls, so they can be made in any order.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DailyAchievements {
    /**
     * Fetches every daily achievement; it takes no input, so there is nothing to validate and no
     * local failure path.
     */
    public static void getAll(ResponseCallback responseCallback) {
        String uri = "/v1/daily_achievements";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Each key is URL-encoded and the keys are joined with commas into one path segment, e.g.
     * {"a","b"} gives /v1/daily_achievements/a,b.
     */
    public static void get(String[] uniqueKeys, ResponseCallback responseCallback) {
        try {
            // When the key check throws, the callback receives INVALID_ARGUMENT and the method
            // returns before any URI is built.
            ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String joinedKeys = EncodingUtils.joinUrlEncoded(uniqueKeys, ",");
        String uri = "/v1/daily_achievements" + "/" + joinedKeys;

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Sends the keys in a JSON body shaped {"unique_keys":[...]} with method code 1, rather than
     * in the path, so they are not URL-encoded here.
     */
    public static void create(String[] uniqueKeys, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String uri = "/v1/daily_achievements";

        JSONObject body = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < uniqueKeys.length; i++) {
                jsonArray.put(uniqueKeys[i]);
            }
            body.put("unique_keys", jsonArray);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 1;
        request.body = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Validates both arrays and the saved-data string, then parses that string into a JSONObject
     * up front, so malformed JSON also yields INVALID_ARGUMENT before any request is built.
     */
    public static void savePlayerData(String[] uniqueKeys, String[] playerSakashoIds, String playerSavedData, boolean asReceived, boolean determineRewardAfterCompletion, ResponseCallback responseCallback) {
        JSONObject playerSavedDataObj;
        try {
            ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
            ArgumentValidator.checkNonEmptyStringArray(playerSakashoIds);
            ArgumentValidator.checkNonEmptyString(playerSavedData);
            playerSavedDataObj = new JSONObject(playerSavedData);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String joinedPlayerSakashoIds = EncodingUtils.joinUrlEncoded(playerSakashoIds, ",");
        // Player ids are comma-joined into the path the same way get joins keys, and the query
        // flag dont_delete=true is appended on every call.
        String uri = "/v1/player" + "/" + joinedPlayerSakashoIds + "/daily_achievements" + "?dont_delete=true";

        int method;
        JSONObject body = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < uniqueKeys.length; i++) {
                jsonArray.put(uniqueKeys[i]);
            }
            body.put("unique_keys", jsonArray);
            // The parsed object is nested as a JSON object rather than as a string, so its fields
            // appear directly inside the body.
            body.put("player_saved_data", playerSavedDataObj);
            body.put("as_received", asReceived);

            // The flag only picks the request method code, 2 when true and 4 when false; the path
            // and body are identical in both cases.
            if (determineRewardAfterCompletion) {
                method = 2;
            } else {
                method = 4;
            }
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = method;
        request.body = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
