package unnamed;

/**
 * Holds state for SubscriptionStatusFetcher$1; response is set only when the request succeeds.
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
}
