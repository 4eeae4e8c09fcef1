package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Sets up the billing stand-in for a test: its catalogue, owned purchases and a paid answer. */
public final class TestStore {
    private TestStore() {
    }

    /** Back to the stand-in's own state: sells nothing, owns nothing, unpaid. */
    public static void reset() {
        BillingClientImpl.catalogue.clear();
        BillingClientImpl.owned.clear();
        BillingClientImpl.paid = null;
        BillingClientImpl.lastFlow = null;
    }

    public static void sell(String type, String sku, String price, long micros, String currency) throws JSONException {
        BillingClientImpl.catalogue.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", type)
                .put("price", price).put("price_amount_micros", micros).put("price_currency_code", currency)
                .put("description", sku + " of the store").toString()));
    }

    /** A purchase flow ends paid, with a purchase of this purchaseState (0 purchased, 4 pending). */
    public static void pay(int purchaseState) {
        BillingClientImpl.paid = purchaseState;
    }

    public static void own(String type, JSONObject purchase) throws JSONException {
        Purchase owned = new Purchase(purchase.toString(), "signature");
        owned.type = type;
        BillingClientImpl.owned.add(owned);
    }

    public static List<String> ownedSkus() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : BillingClientImpl.owned) {
            skus.add(purchase.getSku());
        }
        return skus;
    }

    public static String accountId() {
        return BillingClientImpl.lastFlow.getAccountId();
    }
}
