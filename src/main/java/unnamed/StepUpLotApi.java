/*
 * Lists step-up lots, reads one lot's detail, and updates a lot with a chosen item. Each method
 * checks its string keys and digit ranges first, answers INVALID_ARGUMENT on failure, and
 * otherwise sends a SakashoRequest through CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class StepUpLotApi {
    public static void getStepUpLots(ResponseCallback callback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/step_up_lot");
        SakashoRequest request = new SakashoRequest();
        request.path = path.toString();
        // Method 0 is set explicitly, as in the detail read; the update below uses method 2.
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getStepUpLotDetail(String step_up_lot_key, int item_probability_display_digit, int group_key_probability_display_digit, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyString(step_up_lot_key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Both digit counts must lie in 0..8; values such as 9 or -1 give INVALID_ARGUMENT before
        // anything is sent.
        if (item_probability_display_digit < 0 || item_probability_display_digit > 8 || group_key_probability_display_digit < 0 || group_key_probability_display_digit > 8) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String path = "/" + EncodingUtils.urlEncode(step_up_lot_key);
        SakashoRequest request = new SakashoRequest();
        StringBuilder builder = new StringBuilder();
        builder.append("/v3/step_up_lot");
        builder.append(path);
        builder.append("/detail");
        // Example: key "k" with digits 2 and 3 gives
        // "/v3/step_up_lot/k/detail?item_probability_display_digit=2&group_key_probability_display_digit=3".
        builder.append("?item_probability_display_digit=").append(item_probability_display_digit);
        builder.append("&group_key_probability_display_digit=").append(group_key_probability_display_digit);
        request.path = builder.toString();
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void updateStepUpLot(String step_up_lot_key, String item_key, ResponseCallback callback) {
        try {
            // Both keys are checked in the same try block, so the first invalid one fails the call
            // with a single INVALID_ARGUMENT.
            ArgumentValidator.checkNonEmptyString(step_up_lot_key);
            ArgumentValidator.checkNonEmptyString(item_key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Each key is encoded as its own segment. Example: keys "k" and "i" give
        // "/v1/step_up_lot/k/i".
        String path = "/" + EncodingUtils.urlEncode(step_up_lot_key) + "/" + EncodingUtils.urlEncode(item_key);
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/step_up_lot" + path;
        request.method = 2;
        request.send(new CookedResponseDelegate(callback));
    }
}
