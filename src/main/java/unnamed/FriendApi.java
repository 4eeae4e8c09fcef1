/*
 * Wraps the friend and friend-request endpoints as static calls that each build one
 * SakashoRequest, set its path, method code and optional JSON body, and send it with the callback
 * wrapped in a CookedResponseDelegate. Paging values and single ids are concatenated into the path
 * without checks. The batch and per-player calls validate their arrays first and, when validation
 * fails, answer the callback with INVALID_PARAMETER without sending a request. No state is shared
 * between calls.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendApi {
    public static void getFriends(int page, int friendsPerPage, ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        // page and friendsPerPage go into the query as given; page 2 with 20 per page gives
        // /v1/friends?page=2&ipp=20.
        request.path = "/v1/friends?page=" + page + "&ipp=" + friendsPerPage;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void sendFriendRequest(int toID, boolean isAutoAcceptable, ResponseCallback responseHandler) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/friend_requests");
        url.append("/" + toID);
        // The query parameter is appended only when true, so toID 42 gives
        // /v1/friend_requests/42?auto_acception=true, or plain /v1/friend_requests/42 when false.
        if (isAutoAcceptable) {
            url.append("?auto_acception=" + isAutoAcceptable);
        }
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 1;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void getReceivedRequests(int page, int ipp, ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        // This uses the same paging query as getFriends on the received-request list;
        // getSentRequests mirrors it for sent requests.
        request.path = "/v1/friend_requests/received_request?page=" + page + "&ipp=" + ipp;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void getSentRequests(int page, int ipp, ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/friend_requests/sent_request?page=" + page + "&ipp=" + ipp;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void acceptRequest(int requestID, ResponseCallback responseHandler) {
        // requestID 7 gives /v1/friend_requests/7/acception, sent with method code 2 and no body;
        // refuseRequest differs only in the /refusal suffix.
        String url = "/v1/friend_requests" + ("/" + requestID) + "/acception";
        SakashoRequest request = new SakashoRequest();
        request.path = url;
        request.method = 2;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void refuseRequest(int requestID, ResponseCallback responseHandler) {
        String url = "/v1/friend_requests" + ("/" + requestID) + "/refusal";
        SakashoRequest request = new SakashoRequest();
        request.path = url;
        request.method = 2;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void removeFriend(int friendID, ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        // Uses the same method code 3 as cancelRequest, but on /v1/friends/ rather than
        // /v1/friend_requests/, so friend ids and request ids must not be swapped between the two.
        request.path = "/v1/friends/" + friendID;
        request.method = 3;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void cancelRequest(int requestID, ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/friend_requests/" + requestID;
        request.method = 3;
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void setFriendLimit(int friendLimit, ResponseCallback responseHandler) {
        StringBuilder url = new StringBuilder().append("/v1/friends/limit");
        JSONObject postObject = new JSONObject();
        try {
            // The body is {"friend_limit": n}; getFriendLimit reads the same path with the default
            // method and no body.
            postObject.put("friend_limit", friendLimit);
        } catch (JSONException e) {
            // Here and in the later methods, the JSONException's own message goes to the callback
            // rather than an error code.
            ResponseSender.respondWithMessage(responseHandler, e.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 2;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void getFriendLimit(ResponseCallback responseHandler) {
        StringBuilder url = new StringBuilder().append("/v1/friends/limit");
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.send(new CookedResponseDelegate(responseHandler));
    }

    public static void setFavorite(int[] ids, int favoriteGroup, ResponseCallback handler) {
        if (ids == null) {
            // A null array becomes an empty one, so validation receives an array rather than null.
            ids = new int[0];
        }
        StringBuilder url = new StringBuilder();
        try {
            ArgumentValidator.checkNonEmptyIntArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(handler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        // Ids are joined with "," by ByteCodec.join into one path segment; favoriteGroup goes in
        // the body under favorite.
        url.append("/v1/friends").append("/").append(ByteCodec.join(ids, ",")).append("/favorite");
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("favorite", favoriteGroup);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(handler, e.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 2;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(handler));
    }

    public static void refuseRequests(int[] ids, ResponseCallback handler) {
        StringBuilder url = new StringBuilder();
        try {
            // ids goes to validation as given, without setFavorite's null replacement.
            ArgumentValidator.checkNonEmptyIntArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(handler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        url.append("/v1/friend_requests").append("/").append(ByteCodec.join(ids, ",")).append("/refusal");
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 2;
        request.send(new CookedResponseDelegate(handler));
    }

    public static void setPlayerFriendLimit(String[] playerIDs, String encodedPlayerSavedData, boolean isPut, int progressLimit, ResponseCallback responseHandler) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(playerIDs);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        // The URL is built once player ids pass validation, with the same joined-id and
        // dont_delete=true form as achievement saving.
        StringBuilder url = new StringBuilder().append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIDs, ",")).append("/friends/limit").append("?dont_delete=true");
        JSONObject playerSavedData;
        try {
            playerSavedData = new JSONObject(encodedPlayerSavedData);
        } catch (JSONException e) {
            // Unlike saveAchievementData, malformed saved-data text is reported as INVALID_JSON,
            // not INVALID_PARAMETER.
            ResponseSender.respondWithError(responseHandler, ErrorCode.INVALID_JSON, null);
            return;
        }
        JSONObject postObject = new JSONObject();
        try {
            // progressLimit is sent as friend_limit beside the parsed saved data, and isPut
            // selects method code 2 over 4, as in saveAchievementData.
            postObject.put("friend_limit", progressLimit);
            postObject.put("player_saved_data", playerSavedData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseHandler, e.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = isPut ? 2 : 4;
        request.body = new CookedRequestBody(postObject.toString());
        request.send(new CookedResponseDelegate(responseHandler));
    }
}
