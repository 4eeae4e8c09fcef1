/*
 * Builds requests for information entries, either a paged list, one entry by numeric id or several
 * entries by key, and sends each through SakashoRequest with CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class InformationApi {
    public static void getInformationList(int page, int itemsPerPage, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        // Example: page 2 and 10 items per page give "/v2/information?page=2&ipp=10".
        request.path = "/v2/information" + "?page=" + page + "&ipp=" + itemsPerPage;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getInformation(int information_id, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/information" + "/" + information_id;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getInformationByKeys(String[] keys, ResponseCallback callback) {
        try {
            // Invalid keys are answered with INVALID_ARGUMENT, and nothing is sent.
            ArgumentValidator.checkNonEmptyStringArray(keys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Each key is URL-encoded separately and joined with commas, so the comma stays the
        // separator.
        String path = "/" + EncodingUtils.joinUrlEncoded(keys, ",");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/information" + "/key" + path;
        request.send(new CookedResponseDelegate(callback));
    }
}
