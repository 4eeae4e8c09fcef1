/*
 * Hands the billing connection's setup result to a BillingHelper.SetupCallback exactly as
 * received, without looking at its response code.
 */
package unnamed;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Connection listener that hands the setup result to callback unchanged, whatever its response
 * code.
 */
public final class BillingSetupListener implements BillingClientStateListener {
    final BillingHelper helper;
    final BillingHelper.SetupCallback callback;

    public BillingSetupListener(BillingHelper helper, BillingHelper.SetupCallback callback) {
        super();
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // Success and failure both arrive here, so the callback has to read the result's response
        // code itself.
        this.callback.onSetupFinished(billingResult);
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
