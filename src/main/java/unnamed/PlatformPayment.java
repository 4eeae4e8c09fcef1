/*
 * Fronts platform billing and payment queries. The billing calls share one lazily created
 * BillingHelper bound to the current activity. Purchase, product fetch and subscription sync hand
 * their work to helper objects and queue it with SakashoSystem.post. The history, count and bonus
 * calls send plain requests. release closes the billing connection and drops the helper, so the
 * next billing call builds a fresh one.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class PlatformPayment {
    private static final String TAG = "dl";
    /**
     * Shared by the billing calls; it is null until first use and again after release.
     */
    private static BillingHelper billingHelper;

    /**
     * Creates the helper on first call from SakashoSystem.getActivity() and returns the same
     * instance afterwards.
     */
    private static BillingHelper getBillingHelper() {
        if (billingHelper == null) {
            billingHelper = new BillingHelper(SakashoSystem.getActivity());
        }
        return billingHelper;
    }

    /**
     * The cursor is passed to the fetcher unchanged, and the fetch runs later from the posted task
     * rather than on the caller's stack.
     */
    public static void execute(String cursor, ResponseCallback responseCallback) {
        PlatformProductsFetcher platformProductsFetcher = new PlatformProductsFetcher(getBillingHelper(), responseCallback);
        SakashoSystem.post(() -> platformProductsFetcher.fetch("/v1/platform_payment/google", cursor));
    }

    /**
     * The handler is built now, so it holds the helper that is current at call time, even if
     * release runs before the posted purchase executes.
     */
    public static void executePurchase(String sku, ResponseCallback responseCallback) {
        BillingRecoveryHandler billingRecoveryHandler = new BillingRecoveryHandler(getBillingHelper(), responseCallback, "/v1/platform_payment/google");
        SakashoSystem.post(() -> billingRecoveryHandler.purchase(sku));
    }

    public static void restorePurchases(ResponseCallback responseCallback) {
        // Unlike the other billing calls, recover is not wrapped in SakashoSystem.post here:
        // executeRecover posts its own work.
        new BillingRecoveryHandler(getBillingHelper(), responseCallback, "/v1/platform_payment/google").executeRecover();
    }

    /**
     * Unlike the other billing calls, this one does not use the BillingHelper.
     */
    public static void syncPurchases(ResponseCallback responseCallback) {
        SubscriptionStatusFetcher subscriptionStatusFetcher = new SubscriptionStatusFetcher(responseCallback);
        SakashoSystem.post(() -> subscriptionStatusFetcher.fetch("/v1/platform_payment/google"));
    }

    /**
     * Ends the connection only if the client reports ready, then clears both references so
     * getBillingHelper rebuilds on the next call. With no helper present, it does nothing.
     */
    public static void release() {
        if (billingHelper != null) {
            if (billingHelper.billingClient.isReady()) {
                billingHelper.billingClient.endConnection();
            }
            billingHelper.billingClient = null;
            billingHelper = null;
        }
    }

    public static void getPaymentHistories(int year, int month, ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        // Year and month are not validated and go into the query as plain decimals.
        request.path = "/v1/platform_payment/payment_histories?year=" + year + "&month=" + month;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getPurchasedCount(String productKey, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(productKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathProductKey = "/" + EncodingUtils.urlEncode(productKey);
        String uri = "/v1/platform_payment/purchased_count" + pathProductKey;

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getSubscriptionContinuationBonus(ResponseCallback responseCallback) {
        // Sends method code 1 with no body, on the google platform path.
        String uri = "/v1/platform_payment/google" + "/subscription_continuation_bonus";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 1;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
