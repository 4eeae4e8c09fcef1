/*
 * Wraps the player blacklist endpoints. Read calls format the page values or the player id into
 * the path. Adding and removing share sendPlayerIdList, which differs between them only in
 * endpoint and method value and sends the ids as a JSON body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerBlacklistApi {
    private PlayerBlacklistApi() {}
    @SuppressWarnings("unused")
    private static final String TAG = "ax";

    public static void listBlacklist(int page, int ipp, ResponseCallback callback) {
        final SakashoRequest req = new SakashoRequest();
        // %s prints each int as its plain toString, so page 1 and ipp 20 give
        // "/v1/player_blacklist?page=1&ipp=20".
        req.path = String.format("/v1/player_blacklist?page=%s&ipp=%s", page, ipp);
        req.send(new CookedResponseDelegate(callback));
    }

    public static void getBlacklistedPlayer(int playerId, ResponseCallback callback) {
        final SakashoRequest req = new SakashoRequest();
        req.path = String.format("/v1/player_blacklist/%s", playerId);
        req.send(new CookedResponseDelegate(callback));
    }

    public static void isBlacklisted(int playerId, ResponseCallback callback) {
        final SakashoRequest req = new SakashoRequest();
        // Example: player 42 gives "/v1/player_blacklist/blacklist/42/blacklisted".
        req.path = String.format("/v1/player_blacklist/blacklist/%s/blacklisted", playerId);
        req.send(new CookedResponseDelegate(callback));
    }

    public static void addToBlacklist(final int[] playerIds, ResponseCallback callback) {
        sendPlayerIdList(playerIds, "/v1/player_blacklist", 1, callback);
    }

    public static void removeFromBlacklist(final int[] playerIds, ResponseCallback callback) {
        sendPlayerIdList(playerIds, "/v1/player_blacklist/remove", 2, callback);
    }

    /**
     * A list that fails the non-empty check, or that holds more than 1000 ids, is rejected with
     * INVALID_ARGUMENT and no request is made. Otherwise the body is {"player_ids":[...]}, with
     * the ids in input order, sent to the given endpoint with the given method value.
     */
    private static void sendPlayerIdList(final int[] playerIds, final String endpoint, final int method, final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        if (playerIds.length > 1000) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        JSONArray jsonPlayerIds = new JSONArray();
        for (int id: playerIds) {
            jsonPlayerIds.put(id);
        }

        JSONObject json = new JSONObject();

        try {
            json.put("player_ids", jsonPlayerIds);
        } catch (JSONException e) {
            ResponseSender.respondWithError(callback, ErrorCode.JSON_BUILD_FAILED, null);
            return;
        }

        final SakashoRequest req = new SakashoRequest();
        req.path = endpoint;
        req.body = new CookedRequestBody(json.toString());
        req.method = method;
        req.send(new CookedResponseDelegate(callback));
    }
}
