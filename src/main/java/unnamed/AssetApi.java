/*
 * Builds read requests under "/v2/assets" and sends each through SakashoRequest, with the caller's
 * callback wrapped in CookedResponseDelegate so the response reaches it.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class AssetApi {
    public static void getAsset(String asset_key, ResponseCallback callback) {
        try {
            // An invalid key is answered with INVALID_ARGUMENT through the callback, and no
            // request is sent.
            ArgumentValidator.checkNonEmptyString(asset_key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The key is URL-encoded so that it stays a single path segment after "/v2/assets/".
        String path = "/v2/assets" + "/" + EncodingUtils.urlEncode(asset_key);
        SakashoRequest request = new SakashoRequest();
        request.path = path;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getAssetUrlBase(ResponseCallback callback) {
        StringBuilder path = new StringBuilder();
        // The path is always "/v2/assets/url/base", and the method takes no arguments to check.
        path.append("/v2/assets").append("/").append("url").append("/").append("base");
        SakashoRequest request = new SakashoRequest();
        request.path = path.toString();
        request.send(new CookedResponseDelegate(callback));
    }
}
