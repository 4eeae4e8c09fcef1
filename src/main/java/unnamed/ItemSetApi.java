/*
 * Requests the items of one item set, checking the id and both display-digit counts before
 * sending.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class ItemSetApi {
    private static final String TAG = "cr";

    private ItemSetApi() {
    }

    public static void getItemSetItems(String itemSetId, int itemDigits, int groupDigits, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyString(itemSetId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Both digit counts must lie in 0..8, so 9 or -1 gives INVALID_ARGUMENT and no request is
        // sent.
        if (itemDigits < 0 || itemDigits > 8 || groupDigits < 0 || groupDigits > 8) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String path = "/" + EncodingUtils.urlEncode(itemSetId);
        SakashoRequest request = new SakashoRequest();
        StringBuilder builder = new StringBuilder();
        builder.append("/v3/item_set");
        builder.append(path);
        builder.append("/items");
        // Example: set "s1" with digits 2 and 3 gives
        // "/v3/item_set/s1/items?item_probability_display_digit=2&group_key_probability_display_digit=3".
        builder.append("?item_probability_display_digit=").append(itemDigits);
        builder.append("&group_key_probability_display_digit=").append(groupDigits);
        request.path = builder.toString();
        request.send(new CookedResponseDelegate(callback));
    }
}
