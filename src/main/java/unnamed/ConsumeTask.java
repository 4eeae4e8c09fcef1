/*
 * Consumes one purchase token through BillingHelper and reports the outcome to the waiting
 * BillingRecoveryHandler through finish; consumePurchase runs it on the worker.
 */
package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

final class ConsumeTask implements Runnable {
        final BillingRecoveryHandler handler;
        final Purchase purchase;

        ConsumeTask(BillingRecoveryHandler handler, Purchase purchase) {
            this.handler = handler;
            this.purchase = purchase;
        }

    @Override
    public final void run() {
        if (!this.handler.billingHelper.consumePurchase(
                this.purchase.getPurchaseToken(),
                new ConsumeResponseListener() {
                    @Override
                    public final void onConsumeResponse(
                            BillingResult iabResult,
                            String purchaseToken
                    ) {
                        if (iabResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // ITEM_NOT_OWNED counts as success because nothing is left to consume,
                            // so recovery does not report an uncompleted transaction for it.
                            if (iabResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                handler.finish(true);
                                return;
                            }
                            handler.finish(false);
                        } else {
                            handler.finish(true);
                        }

                    }
                }
        )) {
            // A false return means the consume request never started and no listener call will
            // come, so the wait is ended here as a failure.
            handler.finish(false);
        }

    }
}
