/*
 * Wraps the achievement endpoints as static calls that each check their arguments first, report
 * INVALID_PARAMETER through ResponseSender and return without a request when a check fails, and
 * otherwise build one SakashoRequest and send it with the callback wrapped in a
 * CookedResponseDelegate. getAchievements reads by id, unlockAchievements posts a key list, and
 * saveAchievementData writes per-player achievement data with a chosen method code. No state is
 * kept between calls.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementApi {

    private static final String TAG = "am";

    private AchievementApi() {
    }

    public static void getAchievements(String[] ids, ResponseCallback responseHandler) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        // Ids are joined with commas by EncodingUtils.joinUrlEncoded and put straight into the
        // path, so this read carries no body and uses the request's default method.
        String encodedIds = EncodingUtils.joinUrlEncoded(ids, ",");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/achievements/" + encodedIds;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void unlockAchievements(String[] ids, ResponseCallback responseHandler) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        // The body is {"keys": [...]} with ids in input order; on a JSONException the callback
        // gets a plain message rather than an error code.
        JSONObject postObject = new JSONObject();
        try {
            JSONArray keys = new JSONArray();
            for (String id : ids) {
                keys.put(id);
            }
            postObject.put("keys", keys);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseHandler, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/achievements";
        request.method = 1;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void saveAchievementData(String[] achievementIds, String[] playerIds, String json, boolean ignoreCounter, boolean isPut, ResponseCallback responseHandler) {
        JSONObject saveData;
        try {
            ArgumentValidator.checkNonEmptyStringArray(achievementIds);
            ArgumentValidator.checkNonEmptyStringArray(playerIds);
            ArgumentValidator.checkNonEmptyString(json);
            // Parsing sits in the same try as the checks, so malformed json text is reported as
            // INVALID_PARAMETER, just like an empty array or string; the checks run in the order
            // achievementIds, playerIds, json.
            saveData = new JSONObject(json);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_PARAMETER, null);
            return;
        } catch (JSONException e) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        String ids = EncodingUtils.joinUrlEncoded(playerIds, ",");
        // Player ids go in the path and achievement ids go in the body; for joined player ids J
        // the path is /v1/player/J/achievements?dont_delete=true.
        String url = "/v1/player/" + ids + '/' + "achievements" + "?dont_delete=true";
        JSONObject postObject = new JSONObject();
        int method;
        try {
            JSONArray keys = new JSONArray();
            for (String id : achievementIds) {
                keys.put(id);
            }
            postObject.put("keys", keys);
            postObject.put("player_saved_data", saveData);
            postObject.put("as_received", ignoreCounter);
            // isPut picks method code 2, otherwise 4; ignoreCounter is sent as as_received, and
            // the parsed json is nested under player_saved_data as an object, not a string.
            method = isPut ? 2 : 4;
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseHandler, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = url;
        request.method = method;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(responseHandler));
    }
}
