/*
 * Maps multiplay and raid boss operations onto requests whose paths start with /v1/vgr/multiplay.
 * Writes carry a JSON body built from the arguments, while reads set no body and put ids,
 * namespaces or the space id into the path itself. Bad arguments surface as INVALID_ARGUMENT,
 * unparsable JSON inputs as INVALID_JSON and body-building failures as UNKNOWN_ERROR, all through
 * ResponseSender, which stays silent when the callback is null. On the sending path the callback
 * is instead wrapped in the delegate passed to send.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call follows the same steps: validate, build a JSON body, then send a SakashoRequest with
 * its path, method and body. On a validation or JSON failure the error goes
 * through the callback and no request is sent.
 */
public final class MultiplayApi {

    /**
     * All string and array arguments must be non-empty, and the arrays must have no null or empty
     * element; damage and attackPlayerCount are sent unchecked, so any int, including a negative
     * one, reaches the body.
     */
    public static void postRaidBossDamage(String entityId, int damage, int attackPlayerCount, final String effectDatas, final String[] namespacesForResponse, final String[] namespacesForSave, final String playerData, String multiplayData, final boolean transaction, final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyString(entityId);
            ArgumentValidator.checkNonEmptyString(effectDatas);
            ArgumentValidator.checkNonEmptyStringArray(namespacesForResponse);
            ArgumentValidator.checkNonEmptyStringArray(namespacesForSave);
            ArgumentValidator.checkNonEmptyString(playerData);
            ArgumentValidator.checkNonEmptyString(multiplayData);
            
        } catch (final IllegalArgumentException ex) {
            // Whichever check fails first, the caller only sees INVALID_ARGUMENT with no message;
            // a null callback means the failure goes unreported.
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The path is fixed; entityId goes into the body rather than the path, unlike
        // getRaidBossesByIds.
        String apiPath = "/v1/vgr/multiplay/raidbosses";
        

        final JSONObject params = new JSONObject();
        try {
            params.put("entity_id", entityId);
            params.put("damage", damage);
            params.put("attack_player_count", attackPlayerCount);
            params.put("effect_datas", effectDatas);
            // Arrays are copied element by element into a JSONArray, so the body carries them as
            // JSON lists in their original order.
            JSONArray namespacesForResponseJson = new JSONArray();
            for (int i = 0; i < namespacesForResponse.length; i++) {
            	namespacesForResponseJson.put(namespacesForResponse[i]);
            }
            params.put("namespaces_for_response", namespacesForResponseJson);
            
            JSONArray namespacesForSaveJson = new JSONArray();
            for (int i = 0; i < namespacesForSave.length; i++) {
            	namespacesForSaveJson.put(namespacesForSave[i]);
            }
            params.put("namespaces_for_save", namespacesForSaveJson);
            params.put("player_data", playerData);
            params.put("multiplay_data", multiplayData);
            // The same transaction flag also selects request.method below.
            params.put("replace", transaction);
        } catch (final JSONException ex) {
            // Failures while building the body are reported as UNKNOWN_ERROR with this fixed
            // message rather than as INVALID_ARGUMENT.
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.path = apiPath;
        // transaction selects method = 2, otherwise 4. postMultiplayResult uses the same mapping.
        request.method = transaction ? 2 : 4;
        request.body = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Post multiplay start.
     */
    public static void postMultiplayStart(final String[] uniqueKeys, final int[] guestPlayerIds, final ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
            // guestPlayerIds only needs to be non-null, so an empty array sends an empty
            // guest_player_ids list, while uniqueKeys needs at least one entry and every entry
            // must be non-empty.
            ArgumentValidator.checkNotNullIntArray(guestPlayerIds);
        } catch (final IllegalArgumentException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        
        // Start and result both target this path and differ only in method and body fields.
        String apiPath = "/v1/vgr/multiplay";
        final JSONObject params = new JSONObject();
        try {
            
            JSONArray unique_keys = new JSONArray();
            for (int i = 0; i < uniqueKeys.length; i++) {
                unique_keys.put(uniqueKeys[i]);
            }
            params.put("unique_keys", unique_keys);
            JSONArray guest_player_ids = new JSONArray();
            for (int i = 0; i < guestPlayerIds.length; i++) {
                guest_player_ids.put(guestPlayerIds[i]);
            }
            params.put("guest_player_ids", guest_player_ids);
        } catch (final JSONException ex) {
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        // A new request is made on each call, so no request state is shared between calls.
        final SakashoRequest request = new SakashoRequest();
        request.path = apiPath;
        // This path is shared with postMultiplayResult, which uses method = 2 or 4 instead of 1.
        request.method = 1;
        request.body = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    
    /**
     * Post multiplay result.
     */
   
    public static void postMultiplayResult(final String[] names, final String playerSavedData, final boolean transaction, final String clientResult, final ResponseCallback callback) {
        // Only names is validated; playerSavedData and clientResult are checked solely by parsing
        // them below.
        try {
            ArgumentValidator.checkNonEmptyStringArray(names);
        } catch (final IllegalArgumentException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        
        String apiPath = "/v1/vgr/multiplay";
        
        // Both strings are parsed into objects so that the body nests them as JSON objects instead
        // of quoted strings; text that is not a JSON object, e.g. "[1]" or "abc", yields
        // INVALID_JSON.
        JSONObject jsonPlayerSavedData = null;
        try {
            jsonPlayerSavedData = new JSONObject(playerSavedData);
        } catch (final JSONException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_JSON, null);
            return;
        }
        
        JSONObject jsonClientResultData = null;
        try {
            jsonClientResultData = new JSONObject(clientResult);
        } catch (final JSONException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_JSON, null);
            return;
        }

        // Because both inputs are parsed first, no body is built when either of them is malformed.
        final JSONObject params = new JSONObject();
        try {
            JSONArray namesJson = new JSONArray();
            for (int i = 0; i < names.length; i++) {
                namesJson.put(names[i]);
            }
            params.put("names", namesJson);

            params.put("player_saved_data", jsonPlayerSavedData);
            params.put("client_result", jsonClientResultData);
        } catch (final JSONException ex) {
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.path = apiPath;
        request.method = transaction ? 2 : 4;
        request.body = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Get raid bosses by ids.
     */
    public static void getRaidBossesByIds(final String[] entityIds, final String[] namespaces, final ResponseCallback callback) {
        
        try {
            ArgumentValidator.checkNonEmptyStringArray(entityIds);
           
            // namespaces may be empty, unlike entityIds; it only has to be non-null.
            ArgumentValidator.checkNotNullStringArray(namespaces);
        } catch (final IllegalArgumentException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }


        // Ids and namespaces are joined with commas and placed into the path and the query string
        // as given; no escaping is applied here.
        String joinedEntityIds = StringUtil.join(entityIds, ",");
        String namespacesStr = StringUtil.join(namespaces, ",");
        final SakashoRequest request = new SakashoRequest();
        request.path = "/v1/vgr/multiplay/raidbosses/" + joinedEntityIds + "?namespaces=" + namespacesStr;
        // No body is set for these method = 0 reads, so request.body stays unset.
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }
    
    /**
     * Get my raid bosses.
     */
    public static void getMyRaidBosses(final ResponseCallback callback) {

        // There are no arguments to check, so the request is built and sent unconditionally, and
        // only the callback varies.
        String apiPath = "/v1/vgr/multiplay/raidbosses/me";

        final SakashoRequest request = new SakashoRequest();
        request.path = apiPath;
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }
    /**
     * Get multiplay data
     */
    public static void getMultiplayData(final int spaceId, final ResponseCallback callback) {
        final SakashoRequest request = new SakashoRequest();
        // spaceId is appended as decimal text without checks, e.g. 7 gives
        // /v1/vgr/multiplay/data/7 and -1 gives /v1/vgr/multiplay/data/-1.
        request.path = "/v1/vgr/multiplay/data/" + spaceId;
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }
    /**
     * Post multiplay data.
     */
    public static void postMultiplayData(final int spaceId, final String multiplayData, final ResponseCallback callback) {
        try {
            // Only multiplayData is checked; it is sent as a string value and is not parsed as
            // JSON, unlike the inputs of postMultiplayResult.
            ArgumentValidator.checkNonEmptyString(multiplayData);
        } catch (final IllegalArgumentException ex) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String path = "/v1/vgr/multiplay/data/" + spaceId;
     
        final JSONObject params = new JSONObject();
        try {
            params.put("multiplay_data", multiplayData);
        } catch (final JSONException ex) {
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.path = path;
        // This is the same path as getMultiplayData but with method = 2 and a body.
        request.method = 2;
        request.body = new CookedRequestBody(params.toString());
        request.send(new CookedResponseDelegate(callback));
    }
    
}
