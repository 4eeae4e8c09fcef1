/*
 * Carries out one purchase of a SKU on the worker. It claims the handler's single-instance slot,
 * resolves the SKU as a one-time product or else a subscription, and opens the purchase Activity
 * and billing flow. It then grants the result on the server and consumes one-time items, and every
 * exit, early returns included, passes through finalizeRecovery in the finally block.
 */
package unnamed;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseTask implements Runnable {
    final BillingRecoveryHandler handler;
    final String sku;

    public PurchaseTask(BillingRecoveryHandler handler, String sku) {
        this.handler = handler;
        this.sku = sku;
    }

    @Override
    public final void run() {
        try {
            // A rejected call still reaches finally, but finalizeRecovery clears the slot only
            // when this handler holds it, so a different running handler keeps it.
            if (!BillingRecoveryHandler.claimInstance(handler)) {
                // 誰かのインスタンスが実行中にもう一度実行されたので即返す
                ResponseSender.respondWithError(
                        handler.callback,
                        ErrorCode.PURCHASE_IN_PROGRESS,
                        null
                );
                return;
            }
            SkuDetailsFetcher.SkuType skuType = SkuDetailsFetcher.SkuType.IN_APP;
            ArrayList<String> itemSkuList = new ArrayList<>();
            itemSkuList.add(sku);
            Map<String, SkuDetails> skuDetailsMap;
            try {
                skuDetailsMap = handler.skuDetailsFetcher.fetchSkuDetails(itemSkuList, SkuDetailsFetcher.SkuType.IN_APP);
            } catch (InventoryException e) {
                return;
            }
            // If the SKU is not a one-time product, it is looked up as a subscription and the
            // result is merged into the same map.
            if (!skuDetailsMap.containsKey(sku)) {
                // 通常アイテムに無ければ購読アイテムとして探す
                skuType = SkuDetailsFetcher.SkuType.SUBS;
                try {
                    skuDetailsMap.putAll(handler.skuDetailsFetcher.fetchSkuDetails(itemSkuList, SkuDetailsFetcher.SkuType.SUBS));
                } catch (InventoryException e) {
                    return;
                }

                if (!skuDetailsMap.containsKey(sku)) {
                    ResponseSender.respondWithError(
                            handler.callback,
                            ErrorCode.PURCHASE_FAILED,
                            "Target sku product not found"
                    );
                    return;
                }
            }
            handler.launchedActivity = handler.launchPurchasingActivity();

            // Waits about five seconds for purchasingActivity; on failure the watcher has already
            // answered the callback.
            boolean isActivityLaunched = handler.isPurchasingActivityLaunched(handler.callback);
            if (!isActivityLaunched) {
                return;
            }

            SkuDetails skuDetails = (SkuDetails) skuDetailsMap.get(sku);

            Purchase purchase;
            try {
                purchase = handler.launchPurchaseFlow(handler.launchedActivity, skuDetails, skuType);
            } catch (PurchaseFlowException e) {
                return;
            }
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                ResponseSender.respondWithError(
                        handler.callback,
                        ErrorCode.PURCHASE_FAILED,
                        null
                );
                return;
            }
            try {
                // Passing handler.callback lets a server failure reach the caller through
                // InventoryResponseCallback, which is why the CodedException catch below only
                // returns.
                JSONObject json = handler.giveItemsToInventory(purchase, skuDetails, handler.callback);
                boolean consumed = true;
                if (skuType == SkuDetailsFetcher.SkuType.IN_APP) {
                    consumed = handler.consumePurchase(purchase);
                }
                // Subscriptions are never consumed, so the flag is false for them; for a one-time
                // item it is true only when consumption failed.
                json.put("exist_uncompleted_transactions", !consumed);
                String responseBodyStr = json.toString();
                handler.callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.encode(responseBodyStr));
                return;
            } catch (CodedException e) {
                return;
            } catch (JSONException e) {
                ResponseSender.respondWithError(handler.callback, ErrorCode.INTERNAL_ERROR, null);
                return;
            }
        } finally {
            handler.finalizeRecovery();
        }
    }
}
