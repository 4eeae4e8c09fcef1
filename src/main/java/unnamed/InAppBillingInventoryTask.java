/*
 * Reads the owned in-app purchases through queryPurchases on a background thread. If
 * querySkuDetails is set, it then asks for the details of those purchases' SKUs plus moreSkus.
 * deliver posts the combined result to the handler and frees the client's async flag.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the in-app items the service holds, and with querySkuDetails also the store's details of
 * them and of moreSkus; the callback gets both on the handler's thread.
 */
public final class InAppBillingInventoryTask implements Runnable {
    final InAppBillingClient client;
    final boolean querySkuDetails;
    final List<String> moreSkus;
    final InAppBillingClient.InventoryCallback callback;
    final Handler handler;

    public InAppBillingInventoryTask(InAppBillingClient client, boolean querySkuDetails, List<String> moreSkus, InAppBillingClient.InventoryCallback callback, Handler handler) {
        this.client = client;
        this.querySkuDetails = querySkuDetails;
        this.moreSkus = moreSkus;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        final List<PurchaseRecord> purchases = new ArrayList<>();
        final List<ProductDetails> details = new ArrayList<>();
        ErrorInfo result = client.queryPurchases("inapp", purchases);
        // A failed purchase query skips the details query, so the callback gets that error with
        // empty details.
        if (result.isSuccess() && querySkuDetails) {
            // The list may hold duplicates when moreSkus repeats an owned SKU. With nothing owned
            // and no moreSkus it is empty, and querySkuDetails succeeds without calling the
            // service.
            List<String> skus = new ArrayList<>();
            for (PurchaseRecord purchase : purchases) {
                skus.add(purchase.sku);
            }
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            result = client.querySkuDetails("inapp", skus, details);
        }
        final ErrorInfo answer = result;
        client.deliver(handler, () -> callback.onInventoryQueried(answer, purchases, details));
    }
}
