/*
 * Redeems a serial code by URL-encoding it into a single path segment under /v1/serial_codes and
 * sending method code 1 with no body. A code that fails the non-empty check gets INVALID_ARGUMENT
 * through the callback, and no request is made. The server reply goes to the callback through
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class SerialCode {
    public static void redeem(String serialCode, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(serialCode);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathSerialCode = "/" + EncodingUtils.urlEncode(serialCode);
        String uri = "/v1/serial_codes" + pathSerialCode;

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 1;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
