package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a currency-2 product list with the store's prices: each product whose
 * platform_product_id the store knows gets price, formatted_price, price_amount_micros and
 * currency_code. Without a set-up billing client, or with no such product, the body goes on as
 * it came; failures go on unchanged.
 */
final class QueryCallback implements ResponseCallback, InAppBillingClient.SkuQueryCallback {
    final ResponseCallback callback;
    int statusCode;
    HttpHeader[] headers;
    JSONArray products;
    JSONObject list;

    QueryCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        ArrayList<String> skus = new ArrayList<>();
        try {
            list = new JSONObject(ByteCodec.decode(body));
            products = list.optJSONArray("products");
            for (int i = 0; products != null && i < products.length(); i++) {
                String sku = products.getJSONObject(i).optString("platform_product_id", null);
                if (sku != null) {
                    skus.add(sku);
                }
            }
        } catch (JSONException e) {
            skus.clear();
        }
        PaymentManager manager = BillingApi.instance != null ? BillingApi.getPaymentManager() : null;
        if (skus.isEmpty() || manager == null || !manager.querySkuDetails(skus, this)) {
            callback.onSuccess(statusCode, headers, body);
        }
    }

    @Override
    public void onSkuDetailsQueried(ErrorInfo result, List<ProductDetails> details) {
        try {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                for (ProductDetails item : details) {
                    if (item.sku.equals(product.optString("platform_product_id"))) {
                        product.put("price", PaymentManager.parsePrice(item)).put("formatted_price", item.price)
                                .put("price_amount_micros", item.priceAmountMicros).put("currency_code", item.priceCurrencyCode);
                    }
                }
            }
        } catch (JSONException e) {
            // cannot happen: onSuccess read every product as an object
        }
        callback.onSuccess(statusCode, headers, ByteCodec.encode(list.toString()));
    }

    @Override
    public void onFailure(int statusCode, String errorCode, byte[] body) {
        callback.onFailure(statusCode, errorCode, body);
    }

    @Override
    public int getResponseCode() {
        return callback.getResponseCode();
    }
}
