/*
 * Keeps purchase records for products in one JSON value stored through SakashoSystem, sends
 * transaction requests to the /v2/payment endpoints, and drives an InAppBillingClient for
 * purchase, consume, inventory and SKU detail work. In the stored value, a "transactions" member
 * maps each product id string to one record. saveTransaction, removeTransaction and
 * loadTransactions each reread the whole value, and the first two rewrite it whole. The billing
 * methods check the client, mark an async operation and start a worker thread, passing a Handler
 * made on the calling thread. parsePrice and minorUnitDigits turn a formatted store price into
 * whole currency units.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager {
    private static final String TAG = "cp";
    /** A digit, then the price's last run of digits after a separator, e.g. "99" in "$1.99". */
    private static final Pattern LAST_DIGIT_RUN = Pattern.compile("\\d\\D+(\\d+)\\D*$");
    /**
     * Created in the constructor with a null second argument. The billing methods use it without a
     * null check, and any exception they hit through it becomes false.
     */
    InAppBillingClient client;

    /**
     * One purchase record. saveTransaction and loadTransactions keep at most one per productId.
     */
    public static final class Transaction {
        public int productId;
        public String transactionId;
        public String platformProductId;
        public int platformPrice;
        public long platformPriceAmountMicros;
        public String platformCurrencyCode;
        public int recoveryAction;

        public Transaction() {
        } // empty, unset data

        /**
         * A null price or micros leaves that field at 0, so a record loaded without those keys
         * reads 0.
         */
        public Transaction(int productId, String transactionId, String platformProductId, Integer platformPrice, Long platformPriceAmountMicros, String platformCurrencyCode, int recoveryAction) {
            super();
            this.productId = productId;
            this.transactionId = transactionId;
            this.platformProductId = platformProductId;
            if (platformPrice != null) {
                this.platformPrice = platformPrice.intValue();
            }

            if (platformPriceAmountMicros != null) {
                this.platformPriceAmountMicros = platformPriceAmountMicros.longValue();
            }

            this.platformCurrencyCode = platformCurrencyCode;
            this.recoveryAction = recoveryAction;
        }

        @Override
        public final String toString() {
            return "Transaction [productId=" + this.productId + ",transactionId=" + this.transactionId + ",platformProductId=" + this.platformProductId + ",platformPrice=" + this.platformPrice + ",platformPriceAmountMicros=" + this.platformPriceAmountMicros + ",platformCurrencyCode=" + this.platformCurrencyCode + ",recoveryAction=" + this.recoveryAction + "]";
        }

        /*
         * build from string
         */
        public static Transaction decode(String encoded) {
            // Reads colon-separated fields in the form productId:transactionId:platformPrice,
            // optionally followed by :micros:currencyCode. platformProductId and recoveryAction
            // are never set here. Every field but the last ends at the next colon, so those fields
            // cannot contain one. The text "null" leaves the transaction id, price or currency
            // unset.
            if (encoded == null) {
                return null;
            }

            Transaction result = new Transaction();

            int valueEnd = encoded.indexOf(":");
            if (valueEnd < 0) {
                return null;
            }

            try {
                // A parse failure in any numeric field makes the whole decode return null rather
                // than a partial record.
                result.productId = Integer.parseInt(encoded.substring(0, valueEnd));
            }
            catch (Throwable e) {
                return null;
            }

            // productId = int
            int valueStart = valueEnd + 1;
            valueEnd = encoded.indexOf(":", valueStart);
            if (valueEnd < 0) {
                return null;
            }

            String subString = encoded.substring(valueStart, valueEnd);
            if (!subString.equals("null")) {
                result.transactionId = subString;
            }

            // transactionId = string
            valueStart = valueEnd + 1;
            valueEnd = encoded.indexOf(":", valueStart);
            if (valueEnd < 0) {
                return null;
            }

            subString = encoded.substring(valueStart, valueEnd);
            if (!subString.equals("null")) {
                try {
                    result.platformPrice = Integer.parseInt(subString);
                }
                catch (Throwable e) {
                    return null;
                }
            }

            // platformPrice = int
            valueStart = valueEnd + 1;
            // "5:abc:120:" decodes with price 120 and micros 0. "5:abc:120" has no colon after the
            // price and returns null.
            valueEnd = encoded.indexOf(":", valueStart);
            if (valueEnd < 0) {
                // without micros and currency code, keep what was decoded so far
                return result;
            }

            // "5:abc:120:1990000:USD" also sets micros to 1990000 and currency to "USD". A micros
            // field that is not a number, including "null", returns null.
            subString = encoded.substring(valueStart, valueEnd);
            try {
                result.platformPriceAmountMicros = Long.parseLong(subString);
            }
            catch (Throwable e) {
                return null;
            }

            // platformPriceAmountMicros = long
            valueStart = valueEnd + 1;
            if (valueEnd < 0) {
                return null;
            }

            // The currency takes all the remaining text, colons included.
            subString = encoded.substring(valueStart);
            if (!subString.equals("null")) {
                result.platformCurrencyCode = subString;
            }

            // platformCurrencyCode = string
            return result;
        }

    }

    public static interface CompletionCallback {
        void onComplete();
    }

    public static interface BooleanCallback {
        void onResult(boolean result);
    }

    public PaymentManager(Context context) {
        super();
        this.client = new InAppBillingClient(context, null);
    }

    public final String getPublicKey() {
        if (this.client == null) {
            return null;
        }

        return this.client.publicKey;
    }

    /**
     * A stored value that is missing or not valid JSON is replaced by a fresh object. In that case
     * the value written holds only this record.
     */
    public static boolean saveTransaction(boolean overwrite, Transaction transaction) {
        String json = SakashoSystem.getCurrentValue("SAKASHO_PAYMENT_TRANSACTION");
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
            }
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        JSONObject transactions = jsonObject.optJSONObject("transactions");
        if (transactions == null) {
            transactions = new JSONObject();
            try {
                jsonObject.put("transactions", transactions);
            } catch (JSONException e) {
                return false;
            }
        }

        try {
            JSONObject jsonTransaction = new JSONObject();
            if (transaction.transactionId != null) {
                jsonTransaction.put("transactionId", transaction.transactionId);
            }

            if (transaction.platformProductId != null) {
                jsonTransaction.put("platformProductId", transaction.platformProductId);
            }

            // Price and micros are written even when they are 0. transactionId and
            // platformProductId are written only when non-null. A null currency code goes to put,
            // which stores no key for a null value.
            jsonTransaction.put("platformPrice", transaction.platformPrice);
            jsonTransaction.put("platformPriceAmountMicros", transaction.platformPriceAmountMicros);
            jsonTransaction.put("platformCurrencyCode", transaction.platformCurrencyCode);
            jsonTransaction.put("recoveryAction", transaction.recoveryAction);

            String productId = String.valueOf(transaction.productId);
            // With overwrite false, an existing record for the product wins: the method returns
            // false and stores nothing.
            if (overwrite || !transactions.has(productId)) {
                transactions.put(productId, jsonTransaction);
            } else {
                return false;
            }
        }
        catch (JSONException e) {
            return false;
        }

        // This is the only write, and every false return comes before it, so a false result leaves
        // the stored value unchanged.
        SakashoSystem.putCurrentValue("SAKASHO_PAYMENT_TRANSACTION", jsonObject.toString());
        return true;
    }

    /**
     * Returns true when nothing is stored, when there is no transactions object, or when the
     * product had no record; in that last case the value is still rewritten. Only a stored value
     * that cannot be parsed gives false, and it is left as it is.
     */
    public static boolean removeTransaction(int productId) {
        String json = SakashoSystem.getCurrentValue("SAKASHO_PAYMENT_TRANSACTION");
        if (json == null) {
            return true;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }

        JSONObject transactions = jsonObject.optJSONObject("transactions");
        if (transactions == null) {
            return true;
        }

        transactions.remove(String.valueOf(productId));
        SakashoSystem.putCurrentValue("SAKASHO_PAYMENT_TRANSACTION", jsonObject.toString());
        return true;
    }

    /**
     * Rebuilds one Transaction per stored product. A missing or unparsable value, or no
     * transactions object, gives an immutable empty list. The order follows the JSON object's key
     * iteration, and members that are not objects are skipped.
     */
    public static List<Transaction> loadTransactions() {
        String json = SakashoSystem.getCurrentValue("SAKASHO_PAYMENT_TRANSACTION");
        if (json == null) {
            return Collections.emptyList();
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            return Collections.emptyList();
        }

        JSONObject transactions = jsonObject.optJSONObject("transactions");
        if (transactions == null) {
            return Collections.emptyList();
        }

        List<Transaction> result = new ArrayList<>();
        Iterator<String> iterator = transactions.keys();
        while (iterator.hasNext()) {
            String productId = iterator.next();
            JSONObject map = transactions.optJSONObject(productId);
            if (map == null) {
                continue;
            }

            Integer platformPricePlaceholder = null;
            if (map.has("platformPrice")) {
                platformPricePlaceholder = Integer.valueOf(map.optInt("platformPrice"));
            }

            Long platformPriceAmountMicrosPlaceholder = null;
            if (map.has("platformPriceAmountMicros")) {
                platformPriceAmountMicrosPlaceholder = Long.valueOf(map.optLong("platformPriceAmountMicros"));
            }

            // Keys come from String.valueOf of an int in saveTransaction, so parseInt reads them
            // back. recoveryAction defaults to 1 when missing.
            Transaction transaction = new Transaction(Integer.parseInt(productId),
                    JsonUtils.getStringOrDefault(map,"transactionId", null),
                    JsonUtils.getStringOrDefault(map,"platformProductId", null),
                    platformPricePlaceholder,
                    platformPriceAmountMicrosPlaceholder,
                    JsonUtils.getStringOrDefault(map, "platformCurrencyCode", null),
                    map.optInt("recoveryAction", 1));

            result.add(transaction);
        }

        return result;
    }

    /**
     * No method is set, so the request goes with SakashoRequest's default method; getUrl does the
     * same.
     */
    public static void getPath(String path, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = path;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Sends the caller's JSON text unchanged as the body, with method 1.
     */
    public static void postTransaction(String json, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/payment/transaction";
        request.method = 1;
        request.body = new CookedRequestBody(json);
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Uses the fixed request code 10001 and the type "inapp". handleActivityResult passes an
     * Activity result on to the same client. Returns false only when launching throws.
     */
    public final boolean startPurchase(Activity activity, String sku, InAppBillingClient.PurchaseFlowCallback callback, String developerPayload) {
        try {
            this.client.launchPurchaseFlow(activity, sku, "inapp", 10001, callback, developerPayload);
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            return this.client.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Handles the body like postTransaction, but the path names one transaction id.
     */
    public static void updateTransaction(String id, String json, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/payment/transaction/" + EncodingUtils.urlEncode(id);
        request.method = 1;
        request.body = new CookedRequestBody(json);
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * The request body is {"action": status}.
     */
    public static void sendTransactionAction(int productId, String transactionId, int status, ResponseCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("action", status);
        }
        catch (JSONException e) {
            ResponseSender.respondWithError(callback, ErrorCode.JSON_ERROR, null);
        }

        int httpMethod;
        String path = null;
        // A known transaction id is addressed with method 2. Without one, the product id goes in
        // the path with method 3; for example, product 12 goes to
        // /v2/payment/product_transaction/12.
        if (transactionId != null) {
            path = "/v2/payment/transaction/" + EncodingUtils.urlEncode(transactionId);
            httpMethod = 2;
        }
        else {
            path = "/v2/payment/product_transaction/" + productId;
            httpMethod = 3;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = path;
        request.method = httpMethod;
        request.body = new CookedRequestBody(requestJson.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Both ensure calls run before the operation is marked as started. The task then runs on a new
     * thread with a one-item list. new Handler() needs a Looper on the calling thread; without one
     * it throws, and the method returns false.
     */
    public final boolean consumePurchase(PurchaseRecord purchase, InAppBillingClient.ConsumeCallback callback) {
        try {
            InAppBillingClient iabClient = this.client;
            iabClient.ensureAvailable();
            iabClient.ensureReady("consume");

            List<PurchaseRecord> purchaseList = new ArrayList<>();
            purchaseList.add(purchase);

            Handler handler = new Handler();
            iabClient.beginAsyncOperation("consume");
            new Thread(new InAppBillingConsumeTask(iabClient, purchaseList, callback, handler, null)).start();
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Follows the same pattern as consumePurchase. The Handler made here on the calling thread is
     * passed to the inventory task. true means only that the thread was started.
     */
    public final boolean queryInventory(InAppBillingClient.InventoryCallback callback) {
        try {
            InAppBillingClient iabClient = this.client;
            Handler handler = new Handler();
            iabClient.ensureAvailable();
            iabClient.ensureReady("queryInventory");
            iabClient.beginAsyncOperation("refresh inventory");
            new Thread(new InAppBillingInventoryTask(iabClient, true, null, callback, handler)).start();
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Queries "inapp" details for skuIds on a worker thread. true means the thread was started,
     * not that details arrived.
     */
    public final boolean querySkuDetails(ArrayList<String> skuIds, InAppBillingClient.SkuQueryCallback callback) {
        try {
            InAppBillingClient iabClient = this.client;
            Handler handler = new Handler();
            iabClient.ensureAvailable();
            iabClient.ensureReady("querySkuDetails");
            iabClient.beginAsyncOperation("querySkuDetails");
            new Thread(new InAppBillingSkuDetailsTask(iabClient, "inapp", skuIds, callback, handler)).start();
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    public static void getUrl(String url, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = url;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Matches on the string form of the stored int, so "7" matches product 7 but "07" does not.
     * Each call reloads and parses the whole stored value.
     */
    static boolean hasTransaction(String productId) {
        for (Transaction transaction : loadTransactions()) {
            if (String.valueOf(transaction.productId).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /*
     * parse productDetails
     */
    public static int parsePrice(ProductDetails productDetails) {
        if (productDetails == null) {
            return 0;
        }

        // Keeps only the digits of the formatted price, then drops the minor-unit digits. For
        // example, "$1.99" in USD gives "199"; dropping 2 digits leaves 1. "$1,200" in USD ends in
        // a 3-digit run, so nothing is dropped and the result is 1200.
        int price = 0;
        String formattedPrice = productDetails.price;
        String digitsOnly;
        if (formattedPrice != null) {
            StringBuilder digitsOnlyBuilder = new StringBuilder(formattedPrice.length());
            int i;
            for (i = 0; i < formattedPrice.length(); ++i) {
                char ch = formattedPrice.charAt(i);
                if ('0' <= ch && ch <= '9') {
                    digitsOnlyBuilder.append(ch);
                }
            }

            digitsOnly = digitsOnlyBuilder.toString();
            // A null or unknown currency code, no digits at all, or a number too large for an int
            // all throw here, which leaves price at 0.
            try {
                digitsOnly = digitsOnly.substring(0,
                        digitsOnly.length() - minorUnitDigits(formattedPrice, productDetails.priceCurrencyCode));
                price = Integer.parseInt(digitsOnly);
            }
            catch (Throwable e) {
            }
        }

        // A price of 0, whether from a failure above or from a price such as "$0.99", falls back
        // to the micros amount truncated to whole units. For example, 1990000 micros gives 1, and
        // 990000 gives 0.
        if (price == 0) {
            long priceAmountMicros = productDetails.priceAmountMicros;
            if (priceAmountMicros > 0) {
                price = (int) (priceAmountMicros / 1000000);
            }
        }

        return price;
    }

    /**
     * How many trailing digits of a formatted price are the currency's minor unit, which is not a
     * whole unit: 2 for "$1.99" in USD, 0 for "¥1,200" or "Rp15.000". Throws for an unknown currency.
     */
    static int minorUnitDigits(String formattedPrice, String currencyCode) {
        Matcher lastRun = LAST_DIGIT_RUN.matcher(formattedPrice);
        int fractionDigits = Currency.getInstance(currencyCode).getDefaultFractionDigits();
        // The last digit run counts as minor units only when its length equals the currency's
        // fraction digits. For example, "1.234,56 €" in EUR ends in "56", so this returns 2. A
        // price with a single digit run, such as "$12", finds no match and returns 0.
        return lastRun.find() && lastRun.group(1).length() == fractionDigits ? fractionDigits : 0;
    }

}
