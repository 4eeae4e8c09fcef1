package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.os.Bundle;

import unnamed.BillingRecoveryHandler;

/**
 * The Activity that a store purchase flow runs from: it registers itself with the running
 * BillingRecoveryHandler and ends that handler's wait; the flow finishes it when it is done.
 * Started with no purchase running, it finishes at once.
 */
public class SakashoIabPurchasingActivityV2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BillingRecoveryHandler handler = BillingRecoveryHandler.getInstance();
		if (handler == null) {
			finish();
			return;
		}
		handler.purchasingActivity = this;
		handler.finish(true);
	}
}
