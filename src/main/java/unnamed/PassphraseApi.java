package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PassphraseApi {
    private static final String TAG = "aw";

    private PassphraseApi() {}

    public static void getPassphrase(final ResponseCallback callback) {
        final SakashoRequest req = new SakashoRequest();
        req.a_3 = "/v2/passphrase";
        req.b = 1;
        req.a(new CookedResponseDelegate(callback));
    }

    /**
     * Makes no request; it only reports PASSPHRASE_REJECTED to the callback.
     */
    public static void rejectPassphrase(final ResponseCallback callback) {
        ResponseSender.respondWithError(callback, ErrorCode.PASSPHRASE_REJECTED, null);
    }
}
