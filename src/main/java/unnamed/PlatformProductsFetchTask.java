/*
 * Fetches one page of platform products from the server and adds store pricing to each product
 * before passing the page on. run executes on the worker that PlatformProductsFetcher posts it to,
 * and it blocks on that same fetcher. It calls begin before sending, waits until a request
 * callback calls finish, then calls reset. The success callback stores the response in
 * fetcher.response, which run then reads. Products are looked up through SkuDetailsFetcher, which
 * also blocks. The rewritten JSON goes to fetcher.callback; request failures are forwarded from
 * inside the request callback instead.
 */
package unnamed;

import com.android.billingclient.api.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformProductsFetchTask implements Runnable {

    final PlatformProductsFetcher fetcher;
    final String basePath;
    final String cursor;

    public PlatformProductsFetchTask(final PlatformProductsFetcher fetcher, final String basePath, final String cursor) {
        this.fetcher = fetcher;
        this.basePath = basePath;
        this.cursor = cursor;
    }

    @Override
    public final void run() {
        final StringBuilder requestPathBuilder = new StringBuilder();
        requestPathBuilder.append(basePath);
        requestPathBuilder.append("/platform_products");
        // A null cursor requests the first page; otherwise the cursor text is appended verbatim as
        // a query parameter.
        if (cursor != null) {
            requestPathBuilder.append("?cursor=");
            requestPathBuilder.append(cursor);
        }
        final String requestPath = requestPathBuilder.toString();
        fetcher.begin();
        final SakashoRequest request = new SakashoRequest();
        request.path = requestPath;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public final void onSuccess(final int statusCode, final HttpHeader[] headers, final byte[] body) {
                // Success only stores the response and wakes run; the caller's callback is called
                // later, after enrichment.
                fetcher.response = new ResponseData(statusCode, headers, body);
                fetcher.finish(true);
            }

            @Override
            public final void onFailure(final int httpStatus, final String errorCode, final byte[] body) {
                // A failure is reported immediately, so run only has to return once it sees the
                // failed state.
                if (fetcher.callback != null) {
                    fetcher.callback.onFailure(httpStatus, errorCode, body);
                }
                fetcher.finish(false);
            }

            @Override
            public final int getResponseCode() {
                // Reports 0 when no callback is set.
                int responseCode = 0;
                if (fetcher.callback != null) {
                    responseCode = fetcher.callback.getResponseCode();
                }
                return responseCode;
            }
        }));
        fetcher.waitUntilDone();
        fetcher.reset();

        if (! fetcher.state.isSucceeded()) {
            return;
        }

        final String responseText = ByteCodec.decode(fetcher.response.body);

        try {
            final JSONObject response = new JSONObject(responseText);
            final JSONArray products = response.getJSONArray("platform_products");

            // With an empty product list, the original status, headers and body are passed on as
            // received.
            if (products.length() == 0) {
                // No platform products: the response is passed on unchanged.
                fetcher.callback.onSuccess(fetcher.response.statusCode, fetcher.response.headers, fetcher.response.body);
                return;
            }

            final ArrayList<String> platformSkus = new ArrayList<>();
            for (int i = 0; i < products.length(); ++i) {
                // A product without platform_product_sku.platform_sku throws JSONException, which
                // ends in JSON_PARSE_ERROR.
                platformSkus.add(PlatformProductsFetcher.getPlatformSku(products.getJSONObject(i)));
            }

            Map<String, SkuDetails> skuDetailsMap;
            try {
                skuDetailsMap = fetcher.skuDetailsFetcher.fetchAllSkuDetails(platformSkus);
            } catch (InventoryException e) {
                // The task sends nothing further here; the billing errors that SkuDetailsFetcher
                // reports are sent from inside that class.
                return;
            }

            JSONArray responseProducts = new JSONArray();
            for (int i = 0; i < products.length(); ++i) {
                final JSONObject product = products.getJSONObject(i);
                final String platformSku = PlatformProductsFetcher.getPlatformSku(product);

                // Products with no store details are dropped, so the returned list can be shorter
                // than the server's list.
                if (!skuDetailsMap.containsKey(platformSku)) {
                    continue;
                }

                final SkuDetails skuDetails = skuDetailsMap.get(platformSku);
                final int price = PlatformProductsFetcher.parseAmount(skuDetails);
                // The store price overwrites "price" only when parseAmount gives a positive
                // amount; otherwise the server value stays.
                if (price > 0) {
                    product.put("price", price);
                }

                product.put("description", skuDetails.getDescription());
                product.put("formatted_price", skuDetails.getPrice());
                product.put("currency_code", skuDetails.getPriceCurrencyCode());
                product.put("price_amount_micros", skuDetails.getPriceAmountMicros());

                responseProducts.put(product);
            }

            response.put("platform_products", responseProducts);
            final String updatedResponseBodyJSON = response.toString();

            // The body has been rebuilt, so status 200 and an empty header array replace the
            // originals.
            fetcher.callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.encode(updatedResponseBodyJSON));
        } catch (final JSONException e) {
            ResponseSender.respondWithError(fetcher.callback, ErrorCode.JSON_PARSE_ERROR, null);
        }

    }

}
