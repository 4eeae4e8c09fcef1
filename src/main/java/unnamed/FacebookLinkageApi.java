/*
 * Links, unlinks and reads the player's Facebook linkage through requests on /v1/facebook_linkage
 * that differ in method code and body. Linking needs a non-empty access token and posts it with
 * is_overwritable; the request is marked cacheable in the "facebook" group, the group
 * unlinkFacebook removes from ResponseCache.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLinkageApi {

    private static final String TAG = "an";

    private FacebookLinkageApi() {
    }

    public static void linkFacebook(String facebookAccessToken, boolean isOverwritable, ResponseCallback handler) {
        // The JSON object is made before validation, but it is filled only once the token passes.
        JSONObject postObject = new JSONObject();
        try {
            ArgumentValidator.checkNonEmptyString(facebookAccessToken);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(handler, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        try {
            postObject.put("access_token", facebookAccessToken);
            postObject.put("is_overwritable", isOverwritable);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(handler, "Can't create JSON");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/facebook_linkage";
        request.method = 1;
        request.body = new CookedRequestBody(postObject.toString());
        request.cacheable = true;
        request.cacheGroup = "facebook";
        // Within this class, only this call wraps the callback in CommonResponseHandler and passes
        // true to the delegate.
        request.send(new CookedResponseDelegate(new CommonResponseHandler(handler), true));
    }

    public static void unlinkFacebook(ResponseCallback handler) {
        // The cached "facebook" entries and the linkage read cached by FacebookLinkage are dropped
        // before the request is sent, so they are gone even if the unlink fails.
        ResponseCache.instance.remove("facebook");
        ResponseCache.instance.remove("facebookWithBrowser");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/facebook_linkage";
        request.method = 3;
        request.send(new CookedResponseDelegate(handler));
    }

    public static void getFacebookLinkage(ResponseCallback responseHandler) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/facebook_linkage";
        // Sends with the request's default method and no cache settings, so this read is not put
        // in the "facebook" group.
        request.send(new CookedResponseDelegate(responseHandler));
    }
}
