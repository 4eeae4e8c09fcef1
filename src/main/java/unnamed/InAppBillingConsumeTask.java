/*
 * Consumes each purchase through the client's bound service on a background thread and collects
 * one ErrorInfo per purchase, in the same order. deliver then releases the client's async flag and
 * posts a runnable to the handler. There the callback gets each purchase with its result, and done
 * runs after all of them.
 */
package unnamed;

import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes each purchase with the service; on the handler's thread the callback then gets each
 * purchase with its result, and done runs last.
 */
public final class InAppBillingConsumeTask implements Runnable {
    final InAppBillingClient client;
    final List<PurchaseRecord> purchases;
    final InAppBillingClient.ConsumeCallback callback;
    final Handler handler;
    final Runnable done;

    public InAppBillingConsumeTask(InAppBillingClient client, List<PurchaseRecord> purchases, InAppBillingClient.ConsumeCallback callback, Handler handler, Runnable done) {
        this.client = client;
        this.purchases = purchases;
        this.callback = callback;
        this.handler = handler;
        this.done = done;
    }

    @Override
    public final void run() {
        // results stays index-aligned with purchases, because each pass adds exactly one entry,
        // whether it succeeded or not.
        final List<ErrorInfo> results = new ArrayList<>();
        for (PurchaseRecord purchase : purchases) {
            try {
                int response = client.service.consumePurchase(InAppBillingClient.API_VERSION, client.context.getPackageName(), purchase.token);
                results.add(new ErrorInfo(response, response == 0 ? "Consumed " + purchase.sku : "Error consuming " + purchase.sku));
            } catch (RemoteException e) {
                results.add(new ErrorInfo(InAppBillingClient.ERROR, "RemoteException while consuming " + purchase.sku));
            }
        }
        client.deliver(handler, () -> {
            for (int i = 0; i < purchases.size(); i++) {
                // With a null callback the per-purchase reports are skipped, but done still runs.
                if (callback != null) {
                    callback.onConsumeFinished(purchases.get(i), results.get(i));
                }
            }
            if (done != null) {
                done.run();
            }
        });
    }
}
