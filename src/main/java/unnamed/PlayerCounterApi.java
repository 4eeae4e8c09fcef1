/*
 * Builds player counter requests: reading one master's counters for several players, listing
 * masters, and single or batched counter updates and reads. Names and arrays are checked first,
 * and a failed check reports INVALID_ARGUMENT without sending. The batch calls turn CounterUpdate
 * and PlayerCounterTarget arrays into JSON arrays in the request body, in input order. A failure
 * while building JSON gives the generic "System error" message instead of an ErrorCode.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCounterApi {
    @SuppressWarnings("unused")
    private static final String TAG = "ay";

    private PlayerCounterApi() {}

    public static void getPlayerCounters(final String counterMasterName,
                                         final int[] playerIds,
                                         final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyString(counterMasterName);
            ArgumentValidator.checkNonEmptyIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The master name goes into the path as given, and the joined ids form the single
        // player_ids query value.
        String playerIdsString = ByteCodec.join(playerIds, ",");

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/player_counter/masters/" + counterMasterName + "?player_ids=" + playerIdsString;
        req.send(new CookedResponseDelegate(callback));
    }

    /**
     * label is sent only when non-null; page and ipp are always sent.
     */
    public static void listPlayerCounterMasters(final Integer label,
                                                final int page,
                                                final int numItemsPerPage,
                                                final ResponseCallback callback) {
        // Example: label 3, page 1 and ipp 10 give
        // "/v1/player_counter/masters?page=1&ipp=10&label=3".
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/player_counter");
        paramsBuilder.append("/masters");
        paramsBuilder.append("?page=").append(page);
        paramsBuilder.append("&ipp=").append(numItemsPerPage);
        if (label != null) {
            paramsBuilder.append("&label=").append(label);
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.send(new CookedResponseDelegate(callback));
    }

    public static void updatePlayerCounter(final String counterMasterName,
                                           final int playerId,
                                           final int deltaCount,
                                           final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyString(counterMasterName);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The path ends with the master name, as in "/v1/player_counter/masters/m". The player and
        // the delta go in the body, not the path.
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/player_counter");
        paramsBuilder.append("/masters/").append(counterMasterName);

        JSONObject json = new JSONObject();
        try {
            json.put("player_id", playerId);
            json.put("count_delta", deltaCount);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, "System error");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.method = 2;
        req.body = new CookedRequestBody(json.toString());
        req.send(new CookedResponseDelegate(callback));
    }

    public static void updatePlayerCounters(final CounterUpdate[] updates,
                                            final ResponseCallback callback) {
        try {
            // Only the array itself is checked. Each element's fields are copied into the body
            // without further checks.
            ArgumentValidator.checkNonEmptyObjectArray(updates);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/player_counter");
        paramsBuilder.append("/multi_update");

        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Each update becomes {"player_id", "player_counter_master_name", "count_delta"}, in
            // input order, and all of them go under "counter_update_info".
            for (int i = 0; i < updates.length; i++) {
                JSONObject obj = new JSONObject();
                CounterUpdate update = updates[i];
                obj.put("player_id", update.playerId);
                obj.put("player_counter_master_name", update.playerCounterMasterName);
                obj.put("count_delta", update.countDelta);
                jsonArray.put(obj);
            }
            json.put("counter_update_info", jsonArray);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, "System error");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.method = 2;
        req.body = new CookedRequestBody(json.toString());
        req.send(new CookedResponseDelegate(callback));
    }

    public static void getMultiPlayerCounters(final PlayerCounterTarget[] targets,
                                              final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyObjectArray(targets);
            // Every target must also have a non-empty name list, and one failing target rejects
            // the whole call.
            for (int i = 0; i < targets.length; ++i) {
                ArgumentValidator.checkNonEmptyStringArray(targets[i].playerCounterMasterNames);
            }
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/player_counter");
        paramsBuilder.append("/multi_get");

        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Body shape: {"target_counters":[{"player_id":...,
            // "player_counter_master_names":[...]}, ...]}, with one object per target in input
            // order.
            for (int i = 0; i < targets.length; i++) {
                JSONObject obj = new JSONObject();
                PlayerCounterTarget target = targets[i];
                obj.put("player_id", target.playerId);
                JSONArray namesArray = new JSONArray();
                for (int j = 0; j < target.playerCounterMasterNames.length; j++) {
                    namesArray.put(target.playerCounterMasterNames[j]);
                }
                obj.put("player_counter_master_names", namesArray);
                jsonArray.put(obj);
            }
            json.put("target_counters", jsonArray);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, "System error");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.method = 2;
        req.body = new CookedRequestBody(json.toString());
        req.send(new CookedResponseDelegate(callback));
    }
}
