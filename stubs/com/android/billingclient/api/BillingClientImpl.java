// Stand-in for Google Play Billing Library 2.x's client behind BillingClient: a store that sells
// nothing and owns nothing. Its catalogue, owned purchases and a paid answer (purchaseState of the
// purchase that a flow ends with) are package fields that only code among the tests sets.
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingClientImpl extends BillingClient {
    static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<>();
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** The purchaseState a flow's purchase gets; null: the flow ends cancelled by the user. */
    static Integer paid;
    static BillingFlowParams lastFlow;
    private static final AtomicInteger TOKENS = new AtomicInteger();
    /**
     * Listeners run one at a time, in call order, on this daemon thread, not on the main thread as
     * in the library.
     */
    private static final ExecutorService LISTENERS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "billing-standin");
        thread.setDaemon(true);
        return thread;
    });

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClientImpl(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        LISTENERS.execute(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    /**
     * The ready flag is never checked, so calls answer OK even before startConnection, where the
     * library answers SERVICE_DISCONNECTED.
     */
    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (skuType.equals(purchase.type)) {
                list.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                list.add(details);
            }
        }
        LISTENERS.execute(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        if (paid == null) {
            // With paid unset, the flow shows nothing, ignores the activity and ends USER_CANCELED
            // with a null list.
            LISTENERS.execute(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            SkuDetails details = params.getSkuDetails();
            String token = "token-" + TOKENS.incrementAndGet();
            // The purchaseState is paid as given; Purchase reads 4 as pending and any other value
            // as purchased.
            Purchase purchase = new Purchase(new JSONObject().put("orderId", "order-" + token)
                    .put("productId", details.getSku()).put("purchaseToken", token)
                    .put("purchaseState", paid.intValue()).put("acknowledged", false).toString(), "signature-" + token);
            purchase.type = details.getType();
            owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            LISTENERS.execute(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            return result(BillingResponseCode.OK);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (SkuType.INAPP.equals(purchase.type) && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                owned.remove(purchase);
                code = BillingResponseCode.OK;
            }
        }
        BillingResult consumed = result(code);
        LISTENERS.execute(() -> consumeListener.onConsumeResponse(consumed, params.getPurchaseToken()));
    }
}
