package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * These wrap the /v1/shared_resources endpoints with the same steps as GuildApi2: validate, build
 * the path and an optional JSON body, fill a SakashoRequest, and hand the callback to a
 * CookedResponseDelegate.
 */
public final class SharedResourceApi {
    public static void createSharedResource(int type,
            String mResourceValue,
            int mEffectiveSeconds,
            ResponseCallback responseCallback) {
        try {
            // Only the value is checked. type and mEffectiveSeconds are sent as given, including
            // zero or negative.
            ArgumentValidator.checkNonEmptyString(mResourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources");
        
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("resource_value", mResourceValue);
            json.put("effective_seconds", mEffectiveSeconds);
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
            String mMessageValue,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(mMessageValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        // postMessage and postMessageWithNames use the same path. This one sends method = 1 and only
        // message_value.
        path.append("/v1/shared_resources");
        path.append("/" + sharedResourceId);
        path.append("/messages");
        
        JSONObject json = new JSONObject();
        try {
            json.put("message_value", mMessageValue);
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

    public static void searchMessages(int sharedResourceId,
            int mSearchOrder,
            int mPage,
            int mIpp,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + sharedResourceId);
        path.append("/messages");
        // For example, resource 3, order 0, page 1 and ipp 20 give
        // "/v1/shared_resources/3/messages?search_order=0&page=1&ipp=20".
        path.append("?");
        path.append("search_order=" + mSearchOrder);
        path.append("&page=" + mPage);
        path.append("&ipp=" + mIpp);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void searchSharedResources(int mType,
            String mResourceValue,
            int mSearchOp,
            int mSearchOrder,
            int mPage,
            int mIpp,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(mResourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("?");
        path.append("type=" + mType);
        // resource_value is the only query value that needs URL encoding. It must also be
        // non-empty, so a search by type alone cannot be made here.
        path.append("&resource_value=" + EncodingUtils.urlEncode(mResourceValue));
        path.append("&search_op=" + mSearchOp);
        path.append("&search_order=" + mSearchOrder);
        path.append("&page=" + mPage);
        path.append("&ipp=" + mIpp);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources/search" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getSharedResources(int[] mSharedResourceIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(mSharedResourceIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String sharedResourceIds = ByteCodec.join(mSharedResourceIds, ",");

        path.append("/" + sharedResourceIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getSharedResourcesByPlayerIds(int[] mPlayerIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(mPlayerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String playerIds = ByteCodec.join(mPlayerIds, ",");

        // The "/player_ids" segment keeps this path distinct from getSharedResources, which puts
        // the joined ids right after the base.
        path.append("/player_ids");
        path.append("/" + playerIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void createSharedResourceWithUniqueKey(int type,
            String mUniqueKey,
            String mResourceValue,
            int mEffectiveSeconds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(mUniqueKey);
            ArgumentValidator.checkNonEmptyString(mResourceValue);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources/with_unique_key");
        
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("unique_key", mUniqueKey);
            json.put("resource_value", mResourceValue);
            json.put("effective_seconds", mEffectiveSeconds);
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

    public static void getSharedResourcesByUniqueKeys(int mType,
            String[] mUniqueKeys,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(mUniqueKeys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String uniqueKeys = EncodingUtils.joinUrlEncoded(mUniqueKeys, ",");

        // Type comes before the keys. Each key is encoded separately, so a comma inside a key
        // becomes %2C.
        path.append("/" + mType);
        path.append("/" + uniqueKeys);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/shared_resources/unique_keys" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void postMessageWithNames(int sharedResourceId,
            String mMessageValue,
            String[] mNames,
            String playerSavedData,
            boolean isUpdate,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(mMessageValue);
            ArgumentValidator.checkNonEmptyStringArray(mNames);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/shared_resources");
        path.append("/" + sharedResourceId);
        path.append("/messages");
        
        JSONObject jsonPlayerSavedData;
        try {
            // playerSavedData is parsed before the body is built, so it nests as a JSON object
            // rather than a quoted string. Text that does not parse ends with INVALID_JSON and no
            // request is sent.
            jsonPlayerSavedData = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_JSON, null);
            return;
        }
            
        JSONObject json = new JSONObject();
        try {
            JSONArray array;

            json.put("message_value", mMessageValue);

            array = new JSONArray();

            for (int i = 0; i < mNames.length; i++) {
                array.put(mNames[i]);
            }

            json.put("names", array);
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
