/*
 * Runs querySkuDetails on a background thread for the given type and items. deliver then hands the
 * result and the details to the callback on the handler's thread and releases the client's async
 * flag.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the store's details of the given items; the callback gets them on the handler's thread.
 */
public final class InAppBillingSkuDetailsTask implements Runnable {
    final InAppBillingClient client;
    final String itemType;
    final ArrayList<String> skus;
    final InAppBillingClient.SkuQueryCallback callback;
    final Handler handler;

    public InAppBillingSkuDetailsTask(InAppBillingClient client, String itemType, ArrayList<String> skus, InAppBillingClient.SkuQueryCallback callback, Handler handler) {
        this.client = client;
        this.itemType = itemType;
        this.skus = skus;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public final void run() {
        final List<ProductDetails> details = new ArrayList<>();
        // An empty skus list reports success with no details, without calling the service.
        final ErrorInfo result = client.querySkuDetails(itemType, skus, details);
        client.deliver(handler, () -> callback.onSkuDetailsQueried(result, details));
    }
}
