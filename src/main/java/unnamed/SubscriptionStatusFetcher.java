package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Holds state for SubscriptionStatusFetchTask; response is set only when the request succeeds.
 */
public class SubscriptionStatusFetcher extends WaitableOperation {

    static final String TAG = "dy";

    // region Fields
    ResponseCallback callback;
    ResponseData response;
    // endregion

    // region Constructor
    public SubscriptionStatusFetcher(final ResponseCallback callback) {
        this.callback = callback;
    }
    // endregion

    /** Runs the request (SubscriptionStatusFetchTask) on the blocking worker. */
    public void fetch(final String basePath) {
        SakashoSystem.post(new SubscriptionStatusFetchTask(this, basePath));
    }
}
