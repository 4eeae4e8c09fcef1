package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Queries store product details through BillingHelper and blocks the calling thread until each
 * step finishes. Before a query, ensureSessionReady requests a player session if none is marked
 * ready and opens the billing connection if it is not ready. Then fetchSkuDetails posts the query
 * to SakashoSystem and waits. The billing callbacks onSetupFinished and onSkuDetails end each wait
 * by calling finish. Every step reuses this one WaitableOperation as a begin, wait and reset
 * cycle, so the steps run strictly one after another. skuDetailsMap is written by onSkuDetails and
 * read once the wait ends.
 */
public class SkuDetailsFetcher extends WaitableOperation implements BillingHelper.SetupCallback, BillingHelper.SkuDetailsCallback {

    private static final String TAG = "du";

    public enum SkuType {
        IN_APP,
        SUBS;

        @Override
        public final String toString() {
            // Returns the billing library's product type strings: "inapp" for IN_APP and "subs"
            // for SUBS.
            String skuTypeString = null;
            switch (this) {
                case IN_APP:
                    skuTypeString = "inapp";
                    break;
                case SUBS:
                    skuTypeString = "subs";
                    break;
            }
            return skuTypeString;
        }
    }

    private Map<String, SkuDetails> skuDetailsMap;
    ResponseCallback callback;
    BillingHelper billingHelper;

    /**
     * @param callback Callback to notify.
     */
    public SkuDetailsFetcher(final BillingHelper billingHelper, final ResponseCallback callback) {
        this.billingHelper = billingHelper;
        this.callback = callback;
    }

    @Override
    public final void onSetupFinished(final BillingResult iabResult) {
        if (iabResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            finish(true);
            return;
        }

        finish(false);
    }

    @Override
    public final void onSkuDetails(final BillingResult result, final Map<String, SkuDetails> detailMap) {
        // A failed query is reported to the callback as BILLING_ERROR before finishing, so
        // fetchSkuDetails then throws without reporting again.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ResponseSender.respondWithError(callback, ErrorCode.BILLING_ERROR, "Failed to query sku details");
            finish(false);
            return;
        }

        skuDetailsMap = detailMap;
        finish(true);
    }

    public final Map<String, SkuDetails> fetchAllSkuDetails(final List<String> skus) throws InventoryException {
        // Two blocking queries run in turn. putAll lets a subscription entry replace an in-app
        // entry for the same SKU, and the in-app map is returned after that change.
        Map<String, SkuDetails> skuDetailsMapInApp = fetchSkuDetails(skus, SkuType.IN_APP);
        Map<String, SkuDetails> skuDetailsMapSubs = fetchSkuDetails(skus, SkuType.SUBS);
        skuDetailsMapInApp.putAll(skuDetailsMapSubs);
        return skuDetailsMapInApp;
    }

    public final Map<String, SkuDetails> fetchSkuDetails(final List<String> skus, final SkuType skuType) throws InventoryException {
        this.ensureSessionReady();

        begin();
        SakashoSystem.post(new Runnable() {
            @Override
            public final void run() {
                // The SKUs are copied into a new ArrayList, which is what is passed to
                // querySkuDetails.
                final ArrayList<String> skuArrayList = new ArrayList<String>(skus.size());
                skuArrayList.addAll(skus);
                final boolean isQueryExecuteSucceeded = billingHelper.querySkuDetails(skuArrayList, skuType.toString(), SkuDetailsFetcher.this);
                if (isQueryExecuteSucceeded) {
                    // When the query starts, completion comes through onSkuDetails, so nothing is
                    // finished here.
                    return;
                }

                ResponseSender.respondWithError(callback, ErrorCode.BILLING_ERROR,
                        "Failed to begin querying sku details");
                finish(false);
            }
        });
        waitUntilDone();
        reset();

        if (! state.isSucceeded()) {
            throw new InventoryException("querySkuDetailsAsync() failed");
        }

        // Returns the map stored by the onSkuDetails call that ended this wait.
        return skuDetailsMap;
    }

    void ensureSessionReady() throws InventoryException {
        // A player session is requested only while billingHelper.playerSessionReady is false. A
        // failed session is not checked; the billing connection below runs regardless.
        if (! billingHelper.playerSessionReady) {
            begin();
            PlayerTokenApi.requestSession(new ResponseCallback() {
                @Override
                public final void onSuccess(final int statusCode, final HttpHeader[] headers, final byte[] body) {
                    billingHelper.playerSessionReady = true;
                    finish(true);
                }

                @Override
                public final void onFailure(final int httpStatus, final String errorCode, final byte[] body) {
                    finish(false);
                }

                @Override
                public final int getResponseCode() {
                    return 0;
                }
            });
            waitUntilDone();
            reset();
        }

        boolean iabHelperOpened = false;

        // An already connected client skips setup. Otherwise the wait ends when the setup result
        // calls finish through onSetupFinished, and the connection counts as open only if that
        // result was OK.
        if (billingHelper.billingClient.isReady()) {
            iabHelperOpened = true;
        } else {
            begin();
            billingHelper.billingClient.startConnection(new BillingSetupListener(billingHelper, this));
            waitUntilDone();
            reset();
            iabHelperOpened = state.isSucceeded();
        }

        if (!iabHelperOpened) {
            // The error is reported to the callback before throwing, so callers that catch
            // InventoryException do not need to report it again.
            ResponseSender.respondWithError(callback, ErrorCode.BILLING_ERROR, "Failed to initialize iabHelper");
            throw new InventoryException("Initialize iab helper failed");
        }
    }

}
