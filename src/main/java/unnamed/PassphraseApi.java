/*
 * Two passphrase calls: one requests a passphrase from the server with method value 1, and the
 * other sends nothing and reports PASSPHRASE_REJECTED to the callback right away.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PassphraseApi {
    private static final String TAG = "aw";

    private PassphraseApi() {}

    public static void getPassphrase(final ResponseCallback callback) {
        final SakashoRequest req = new SakashoRequest();
        req.path = "/v2/passphrase";
        req.method = 1;
        req.send(new CookedResponseDelegate(callback));
    }

    public static void rejectPassphrase(final ResponseCallback callback) {
        ResponseSender.respondWithError(callback, ErrorCode.PASSPHRASE_REJECTED, null);
    }
}
