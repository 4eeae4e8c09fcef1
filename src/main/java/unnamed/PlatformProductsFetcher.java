package unnamed;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Holds the state of one platform products request; PlatformProductsFetchTask performs the request
 * and blocks on this operation until it finishes.
 */
public class PlatformProductsFetcher extends WaitableOperation {

    // region Fields
    static final String TAG = "dt";
    SkuDetailsFetcher skuDetailsFetcher;
    ResponseCallback callback;
    ResponseData response;
    // endregion

    // region Constructor
    /**
     * @param callback Callback to notify.
     */
    public PlatformProductsFetcher(final BillingHelper billingHelper, final ResponseCallback callback) {
        // The SKU fetcher reports its billing errors to the same callback as this fetcher.
        this.skuDetailsFetcher = new SkuDetailsFetcher(billingHelper, callback);
        this.callback = callback;
    }
    // endregion

    /** Runs the request (PlatformProductsFetchTask) on the blocking worker. */
    public void fetch(final String basePath, final String cursor) {
        SakashoSystem.post(new PlatformProductsFetchTask(this, basePath, cursor));
    }

    static String getPlatformSku(final JSONObject product) throws JSONException {
        // Throws JSONException when either key is missing, so one malformed product fails the
        // whole response.
        return product.getJSONObject("platform_product_sku").getString("platform_sku");
    }

    /**
     * Returns whole price units, or 0 when detail is null or no price can be derived. Example:
     * formatted "1,200" gives digits "1200", amount 1200; "$1.99" gives 1.
     */
    static int parseAmount(final SkuDetails detail) {
        int amount = 0;
        if (detail != null) {
            // Digits of the formatted price; price_amount_micros is the fallback when they give zero.
            final String targetPrice = detail.getPrice();
            if (targetPrice != null) {
                final StringBuilder normalizedPrice = new StringBuilder(targetPrice.length());
                for (int i = 0; i < targetPrice.length(); ++i) {
                    final char c = targetPrice.charAt(i);
                    if ('0' <= c && c <= '9') {
                        normalizedPrice.append(c);
                    }
                }
                try {
                    normalizedPrice.setLength(normalizedPrice.length()
                            - PaymentManager.minorUnitDigits(targetPrice, detail.getPriceCurrencyCode()));
                    // Empty digits, or a value above Integer.MAX_VALUE, makes parseInt throw;
                    // amount then stays 0.
                    amount = Integer.parseInt(normalizedPrice.toString());
                } catch (final Throwable t) {
                }
            }

            if (amount == 0) {
                final long priceAmountMicros = detail.getPriceAmountMicros();
                if (priceAmountMicros > 0) {
                    // Integer division truncates: 1,990,000 micros gives 1.
                    amount = (int)(priceAmountMicros / 1000000);
                }
            }
        }
        return amount;
    }
}
