/*
 * Builds message queue requests: listing queues, creating queue entries, sending messages to named
 * players, and deleting queue entries by id, with or without player names. Text arguments that are
 * JSON must parse as a JSON object before anything is sent. Each failed check reports a specific
 * ErrorCode to the callback and returns without a request. The player-scoped calls build the path
 * from URL-encoded master names joined by commas, attach a blob key through key(), and add the
 * query "dont_delete=true".
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageQueueApi {
    public static void listMessageQueues(Integer label, int ipp, ResponseCallback response) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/message_queues");
        // Only ipp is sent, with no page. Example: label 4 and ipp 20 give
        // "/v1/message_queues?ipp=20&label=4".
        paramsBuilder.append("?ipp=").append(ipp);
        if(label != null) {
            paramsBuilder.append("&label=").append(label);
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.send(new CookedResponseDelegate(response));
    }

    public static void createMessageQueue(int[] playerIds,
                                          final String message,
                                          final Integer label,
                                          String expiredAt,
                                          boolean removeFlag,
                                          ResponseCallback response) {
        // A null list is replaced by an empty one, so the body always has "player_ids", possibly
        // as [].
        if (playerIds == null) {
            playerIds = new int[0];
        }

        JSONObject body = new JSONObject();
        JSONArray playerIdsArray = new JSONArray();
        JSONObject contentJson;
        try {
            // message is embedded as an object, so text that is not a JSON object fails here with
            // INVALID_MESSAGE_JSON before the body is built.
            contentJson = new JSONObject(message);
        } catch (JSONException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_MESSAGE_JSON, null);
            return;
        }
        try {
            for (int playerId : playerIds) {
                playerIdsArray.put(playerId);
            }
            body.put("player_ids", playerIdsArray);

            body.put("message", contentJson);
            if (label != null) {
                body.put("label", label.intValue());
            }

            body.put("expired_at", expiredAt);
            body.put("server_delete_flag", removeFlag);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(response, "Can't build json object: " + e.getMessage());
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/message_queues";
        req.method = 1;
        req.body = new CookedRequestBody(body.toString());
        req.send(new CookedResponseDelegate(response));
    }

    public static void sendMessageToPlayers(int[] playerIds,
                                             String message,
                                             Integer label,
                                             String expiredAt,
                                             boolean removeFlag,
                                             String[] playerMasterNames,
                                             String playerSaveData,
                                             String playerBlobKey,
                                             ResponseCallback response) {
        if (playerIds == null) {
            playerIds = new int[0];
        }
        // Unlike createMessageQueue, this call needs a non-empty list of player master names,
        // because they form the path.
        try {
            ArgumentValidator.checkNonEmptyStringArray(playerMasterNames);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        JSONObject body = new JSONObject();
        JSONArray playerIdsArray = new JSONArray();
        JSONObject contentJson;
        try {
            contentJson = new JSONObject(message);
        } catch (JSONException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_MESSAGE_JSON, null);
            return;
        }
        JSONObject playerSaveDataJson;
        try {
            // The save data must also parse as a JSON object. It goes into the body under
            // "player_save_data".
            playerSaveDataJson = new JSONObject(playerSaveData);
        } catch (JSONException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_PLAYER_SAVE_DATA_JSON, null);
            return;
        }
        try {
            for (int playerId : playerIds) {
                playerIdsArray.put(playerId);
            }
            body.put("player_ids", playerIdsArray);

            body.put("message", contentJson);
            if (label != null) {
                body.put("label", label.intValue());
            }

            body.put("expired_at", expiredAt);
            body.put("server_delete_flag", removeFlag);
            body.put("player_save_data", playerSaveDataJson);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(response, "Can't build json object: " + e.getMessage());
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/player");
        // Each name is encoded separately and the commas between names are added unencoded.
        // Example: names {"a", "b"} give "/v1/player/a,b/message_queues/send?dont_delete=true".
        for (int i = 0; i < playerMasterNames.length; ++i) {
            if (i == 0) {
                urlBuilder.append('/').append(EncodingUtils.urlEncode(playerMasterNames[i]));
            } else {
                urlBuilder.append(',').append(EncodingUtils.urlEncode(playerMasterNames[i]));
            }
        }
        urlBuilder.append("/message_queues/send");
        urlBuilder.append("?dont_delete=true");

        SakashoRequest req = new SakashoRequest();
        req.path = urlBuilder.toString();
        // key() returns the request to use, so the result is assigned back to req before the
        // method and body are set.
        req = req.key(playerBlobKey);
        req.method = 2;
        req.body = new CookedRequestBody(body.toString());
        req.send(new CookedResponseDelegate(response));
    }

    public static void deleteMessageQueues(int[] messageQueueIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(messageQueueIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/message_queues");
        // The first id gets "/" and later ones ",": ids {5, 9} give "/v1/message_queues/5,9".
        for (int i = 0; i < messageQueueIds.length; ++i) {
            if (i == 0) {
                urlBuilder.append('/').append(messageQueueIds[i]);
            } else {
                urlBuilder.append(',').append(messageQueueIds[i]);
            }
        }

        SakashoRequest req = new SakashoRequest();
        req.path = urlBuilder.toString();
        req.method = 3;
        req.send(new CookedResponseDelegate(callback));
    }

    public static void deleteMessageQueuesForPlayers(int[] messageQueueIds,
                                                     String[] playerMasterNames,
                                                     String playerSaveData,
                                                     String playerBlobKey,
                                                     ResponseCallback callback) {
        // Both lists are checked in one block, and either failing gives the same INVALID_ARGUMENT
        // error.
        try {
            ArgumentValidator.checkNonEmptyIntArray(messageQueueIds);
            ArgumentValidator.checkNonEmptyStringArray(playerMasterNames);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        JSONObject playerSaveDataJson;
        try {
            playerSaveDataJson = new JSONObject(playerSaveData);
        } catch (JSONException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_PLAYER_SAVE_DATA_JSON, null);
            return;
        }

        // The path holds the names first, then the queue ids: names {"p"} with ids {5, 9} give
        // "/v1/player/p/message_queues/5,9?dont_delete=true".
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/player");

        for (int i = 0; i < playerMasterNames.length; ++i) {
            if (i == 0) {
                urlBuilder.append('/').append(EncodingUtils.urlEncode(playerMasterNames[i]));
            } else {
                urlBuilder.append(',').append(EncodingUtils.urlEncode(playerMasterNames[i]));
            }
        }

        urlBuilder.append("/message_queues");

        for (int i = 0; i < messageQueueIds.length; ++i) {
            if (i == 0) {
                urlBuilder.append('/').append(messageQueueIds[i]);
            } else {
                urlBuilder.append(',').append(messageQueueIds[i]);
            }
        }

        urlBuilder.append("?dont_delete=true");

        SakashoRequest req = new SakashoRequest();
        req.path = urlBuilder.toString();
        req = req.key(playerBlobKey);
        req.method = 2;
        // The body is only the parsed save data, serialized again; no message fields are sent.
        req.body = new CookedRequestBody(playerSaveDataJson.toString());
        req.send(new CookedResponseDelegate(callback));
    }
}
