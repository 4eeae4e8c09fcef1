package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one item, read from the JSON the in-app billing service answers.
 */
public final class ProductDetails {
    final String sku;
    final String price;
    final long priceAmountMicros;
    final String priceCurrencyCode;

    public ProductDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        this.sku = details.getString("productId");
        this.price = details.optString("price", null);
        this.priceAmountMicros = details.optLong("price_amount_micros");
        this.priceCurrencyCode = details.optString("price_currency_code", null);
    }
}
