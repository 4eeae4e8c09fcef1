/*
 * Exposes the shared-resource endpoints under "/v1/shared_resources" as static calls that each
 * send one SakashoRequest and report through the callback via CookedResponseDelegate. String and
 * array arguments are checked first, path keys are URL-encoded, and id arrays are joined with
 * commas by ByteCodec.join. Any failure found before sending, such as a bad argument, a JSON error
 * or unparsable player data, goes to the callback, and no request is made. Reads use method = 0,
 * creates and postMessage use method = 1, and postMessageWithNames picks 2 or 4.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedResourceApi {
    /**
     * getSharedResources uses the same base path with method = 0 and an id list, so the method
     * value is what marks this call as a create.
     */
    public static void createSharedResource(int type,
            String resourceValue,
            int effectiveSeconds,
            ResponseCallback responseCallback) {
        try {
            // Only the value is checked. type and effectiveSeconds are sent as given, including
            // zero or negative.
            ArgumentValidator.checkNonEmptyString(resourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources");
        
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("resource_value", resourceValue);
            json.put("effective_seconds", effectiveSeconds);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void postMessage(int sharedResourceId,
            String messageValue,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(messageValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        // postMessage and postMessageWithNames use the same path. This one sends method = 1 and only
        // message_value.
        path.append("/v1/shared_resources");
        // Resource id 9 gives "/v1/shared_resources/9/messages".
        path.append("/" + sharedResourceId);
        path.append("/messages");
        
        JSONObject json = new JSONObject();
        try {
            json.put("message_value", messageValue);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Uses the same path as postMessage, read with method = 0 and a query. Id 9, searchOrder 0,
     * page 1 and ipp 20 give "/v1/shared_resources/9/messages?search_order=0&page=1&ipp=20". None
     * of the ints is checked.
     */
    public static void searchMessages(int sharedResourceId,
            int searchOrder,
            int page,
            int ipp,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + sharedResourceId);
        path.append("/messages");
        path.append("?");
        path.append("search_order=" + searchOrder);
        path.append("&page=" + page);
        path.append("&ipp=" + ipp);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void searchSharedResources(int type,
            String resourceValue,
            int searchOp,
            int searchOrder,
            int page,
            int ipp,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(resourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("?");
        path.append("type=" + type);
        // resourceValue is the only query value that is URL-encoded. "a&b" becomes "a%26b", so its
        // "&" cannot start a new parameter.
        path.append("&resource_value=" + EncodingUtils.urlEncode(resourceValue));
        path.append("&search_op=" + searchOp);
        path.append("&search_order=" + searchOrder);
        path.append("&page=" + page);
        path.append("&ipp=" + ipp);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources/search" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getSharedResources(int[] sharedResourceIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(sharedResourceIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        // The join runs only after checkNonEmptyIntArray passes, and the joined ids form one
        // segment right after "/v1/shared_resources/".
        String joinedIds = ByteCodec.join(sharedResourceIds, ",");

        path.append("/" + joinedIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getSharedResourcesByPlayerIds(int[] playerIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String joinedPlayerIds = ByteCodec.join(playerIds, ",");

        // The fixed "player_ids" segment comes before the joined ids. That keeps these paths apart
        // from getSharedResources, where the ids follow the base directly.
        path.append("/player_ids");
        path.append("/" + joinedPlayerIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * The unique key goes into the JSON body, so it is not URL-encoded here.
     * getSharedResourcesByUniqueKeys, by contrast, puts keys in the path and encodes them.
     */
    public static void createSharedResourceWithUniqueKey(int type,
            String uniqueKey,
            String resourceValue,
            int effectiveSeconds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(uniqueKey);
            ArgumentValidator.checkNonEmptyString(resourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources/with_unique_key");
        
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("unique_key", uniqueKey);
            json.put("resource_value", resourceValue);
            json.put("effective_seconds", effectiveSeconds);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getSharedResourcesByUniqueKeys(int type,
            String[] uniqueKeys,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String joinedKeys = EncodingUtils.joinUrlEncoded(uniqueKeys, ",");

        // type comes first as its own segment, followed by the encoded keys joined by commas. Type
        // 2 with keys {"k1", "k 2"} gives "/v1/shared_resources/unique_keys/2/k1,k+2".
        path.append("/" + type);
        path.append("/" + joinedKeys);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources/unique_keys" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void postMessageWithNames(int sharedResourceId,
            String messageValue,
            String[] names,
            String playerSavedData,
            boolean isUpdate,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(messageValue);
            ArgumentValidator.checkNonEmptyStringArray(names);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources");
        path.append("/" + sharedResourceId);
        path.append("/messages");
        
        // playerSavedData must be the text of a JSON object. It is parsed before the body is
        // built, and a parse failure replies with INVALID_JSON rather than INVALID_ARGUMENT and
        // sends nothing.
        JSONObject jsonPlayerSavedData;
        try {
            jsonPlayerSavedData = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_JSON, null);
            return;
        }
            
        JSONObject json = new JSONObject();
        try {
            JSONArray array;

            json.put("message_value", messageValue);

            array = new JSONArray();

            // The names keep their given order in the array.
            for (int i = 0; i < names.length; i++) {
                array.put(names[i]);
            }

            json.put("names", array);
            // The parsed object is nested as a JSON object, not as a string, so the body carries
            // structured data rather than quoted text.
            json.put("player_saved_data", jsonPlayerSavedData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        // isUpdate picks method = 2, otherwise 4; the path and body are the same either way.
        req.method = isUpdate
                ? 2
                : 4;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }
    

}
