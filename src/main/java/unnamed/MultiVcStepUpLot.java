/*
 * Builds read-only requests for multi-VC step-up lots: the full list, one lot's detail, and a
 * single step of a group within a lot. Each call checks its string keys, URL-encodes them into
 * path segments and sends method code 0 with no body. The reply goes to the callback through
 * CookedResponseDelegate, and a failed check sends INVALID_ARGUMENT instead.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class MultiVcStepUpLot {
    /**
     * The two digit counts are not validated and go into the query string as decimals, e.g. key
     * "k" with 2 and 3 gives
     * /v1/multi_vc_step_up_lot/k/detail?item_probability_display_digit=2&group_key_probability_display_digit=3.
     */
    public static void getDetail(String key, int itemProbabilityDisplayDigit, int groupKeyProbabilityDisplayDigit, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathKey = "/" + EncodingUtils.urlEncode(key);
        String uri = "/v1/multi_vc_step_up_lot" + pathKey + "/detail" + "?" + "item_probability_display_digit" + "=" + itemProbabilityDisplayDigit + "&" + "group_key_probability_display_digit" + "=" + groupKeyProbabilityDisplayDigit;

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getAll(ResponseCallback responseCallback) {
        String uri = "/v1/multi_vc_step_up_lot";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Both keys are encoded separately, so each stays its own path segment. step is appended as a
     * decimal without a check, so zero or negative values pass through; for example ("lot","g",2)
     * gives /v1/multi_vc_step_up_lot/lot/g/2.
     */
    public static void getStep(String multiVcStepUpLotKey, String groupKey, int step, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(multiVcStepUpLotKey);
            ArgumentValidator.checkNonEmptyString(groupKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathMultiVcStepUpLotKey = "/" + EncodingUtils.urlEncode(multiVcStepUpLotKey);
        String pathGroupKey = "/" + EncodingUtils.urlEncode(groupKey);
        String pathStep = "/" + step;
        String uri = "/v1/multi_vc_step_up_lot" + pathMultiVcStepUpLotKey + pathGroupKey + pathStep;

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
