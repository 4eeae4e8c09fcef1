package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store purchase (currency 2) and the recovery of unfinished ones, over PaymentManager's
 * helpers. One flow runs at a time, on a thread that may block (SakashoSystem.post), and waits there
 * for each step: server requests and billing calls start on the worker thread (a billing call's
 * Handler needs its looper), the purchase screen on the main thread. A purchase stays in the local
 * transaction journal from before the server opens it until the server confirms it, or drops it
 * when nothing was bought; recovery settles what is left.
 */
public final class BillingManager extends WaitableOperation implements ResponseCallback,
        InAppBillingClient.PurchaseFlowCallback, InAppBillingClient.ConsumeCallback,
        InAppBillingClient.InventoryCallback, InAppBillingClient.SkuQueryCallback {
    private static boolean running;
    final PaymentManager manager;
    final ResponseCallback callback;
    ResponseData response;
    ErrorInfo result;
    PurchaseRecord purchase;
    List<PurchaseRecord> owned;
    List<ProductDetails> details;

    private BillingManager(PaymentManager manager, ResponseCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    /** Forgets a flow that never came back, for a fresh BillingApi. */
    static synchronized void initialize() {
        running = false;
    }

    static void processPurchase(PaymentManager manager, int productId, int quantity, ResponseCallback callback) {
        start(manager, callback, flow -> flow.purchase(productId, quantity));
    }

    static void recoverTransactions(PaymentManager manager, boolean withRetry, ResponseCallback callback) {
        start(manager, callback, flow -> flow.recover(withRetry));
    }

    private static void start(PaymentManager manager, ResponseCallback callback, Consumer<BillingManager> flow) {
        synchronized (BillingManager.class) {
            if (running) {
                ResponseSender.respondWithError(callback, ErrorCode.PURCHASE_IN_PROGRESS, null);
                return;
            }
            running = true;
        }
        SakashoSystem.post(() -> {
            try {
                flow.accept(new BillingManager(manager, callback));
            } finally {
                initialize();
            }
        });
    }

    private void purchase(int productId, int quantity) {
        if (!ready()) {
            fail(ErrorCode.BILLING_SETUP_FAILED, "IAB is not set up");
            return;
        }
        PaymentManager.Transaction transaction = new PaymentManager.Transaction(productId, null, null, null, null, null, 1);
        if (!PaymentManager.saveTransaction(false, transaction)) {
            fail(ErrorCode.PURCHASE_IN_PROGRESS, "A transaction of product " + productId + " awaits recovery");
            return;
        }
        if (!request(() -> PaymentManager.postTransaction(json("product_id", productId, "quantity", quantity), this))) {
            forward(false);
            return;
        }
        JSONObject opened = body();
        transaction.transactionId = opened.optString("transaction_id", null);
        String sku = transaction.platformProductId = opened.optString("platform_product_id", null);
        if (sku == null || !step(false, () -> manager.querySkuDetails(new ArrayList<>(Collections.singletonList(sku)), this)) || details.isEmpty()) {
            drop(transaction);
            fail(ErrorCode.PURCHASE_FAILED, "No store item for product " + productId);
            return;
        }
        ProductDetails item = details.get(0);
        transaction.platformPrice = PaymentManager.parsePrice(item);
        transaction.platformPriceAmountMicros = item.priceAmountMicros;
        transaction.platformCurrencyCode = item.priceCurrencyCode;
        PaymentManager.saveTransaction(true, transaction);
        // The payload names the product, as hasTransaction and recovery read it.
        if (!step(true, () -> manager.startPurchase(SakashoSystem.getActivity(), sku, this, String.valueOf(productId)))) {
            if (result == null || result.code == InAppBillingClient.USER_CANCELED) {
                ErrorCode code = result == null ? ErrorCode.PURCHASE_FAILED : ErrorCode.USER_CANCELED;
                drop(transaction);
                fail(code, null);
            } else {
                // The item may be bought (or refused, unverified): the entry stays for recovery.
                fail(ErrorCode.PURCHASE_FAILED, "Purchase failed: " + result);
            }
            return;
        }
        forward(confirm(transaction, purchase));
    }

    private void recover(boolean withRetry) {
        List<PaymentManager.Transaction> journal = PaymentManager.loadTransactions();
        if (!journal.isEmpty() && !ready()) {
            fail(ErrorCode.BILLING_SETUP_FAILED, "IAB is not set up");
            return;
        }
        // An entry whose step fails stays; with retry the rest gets a second pass.
        for (int pass = withRetry ? 2 : 1; pass > 0 && !journal.isEmpty(); pass--) {
            if (!step(false, () -> manager.queryInventory(this))) {
                fail(ErrorCode.BILLING_ERROR, "Can't read owned items: " + result);
                return;
            }
            for (PaymentManager.Transaction transaction : journal) {
                PurchaseRecord bought = null;
                for (PurchaseRecord item : owned) {
                    if (transaction.transactionId != null && item.developerPayload.equals(String.valueOf(transaction.productId))) {
                        bought = item;
                    }
                }
                if (bought != null) {
                    confirm(transaction, bought);
                } else {
                    drop(transaction);
                }
            }
            journal = PaymentManager.loadTransactions();
        }
        response = new ResponseData(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.encode(json("exist_uncompleted_transactions", !journal.isEmpty())));
        forward(true);
    }

    /**
     * The server verifies the bought item and grants it; once it confirms, the journal entry goes
     * and the item is consumed. Leaves the server's answer in response.
     */
    private boolean confirm(PaymentManager.Transaction transaction, PurchaseRecord bought) {
        String receipt = json("receipt", bought.originalJson, "signature", bought.signature,
                "platform_product_id", transaction.platformProductId, "platform_price", transaction.platformPrice,
                "platform_price_amount_micros", transaction.platformPriceAmountMicros,
                "platform_currency_code", transaction.platformCurrencyCode);
        if (!request(() -> PaymentManager.updateTransaction(transaction.transactionId, receipt, this))) {
            return false;
        }
        PaymentManager.removeTransaction(transaction.productId);
        ResponseData confirmed = response;
        step(false, () -> manager.consumePurchase(bought, this));
        response = confirmed;
        return true;
    }

    /** Nothing was bought: the server drops the transaction, then the journal does. */
    private void drop(PaymentManager.Transaction transaction) {
        if (request(() -> PaymentManager.sendTransactionAction(transaction.productId, transaction.transactionId, transaction.recoveryAction, this))) {
            PaymentManager.removeTransaction(transaction.productId);
        }
    }

    private boolean ready() {
        return manager.client != null && manager.client.setupDone;
    }

    /** Starts a step and waits for its callback; false when it failed or could not start. */
    private boolean step(boolean onMainThread, BooleanSupplier start) {
        result = null;
        begin();
        Runnable run = () -> {
            if (!start.getAsBoolean()) {
                finish(false);
            }
        };
        if (onMainThread) {
            SakashoSystem.runOnMainThread(run);
        } else {
            SakashoSystem.runOnWorker(run);
        }
        waitUntilDone();
        reset();
        return state.isSucceeded();
    }

    private boolean request(Runnable send) {
        return step(false, () -> {
            send.run();
            return true;
        });
    }

    private JSONObject body() {
        try {
            return new JSONObject(ByteCodec.decode(response.body));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    /** Answers the caller; the claim goes first, so the caller may start the next flow. */
    private void fail(ErrorCode code, String message) {
        initialize();
        ResponseSender.respondWithError(callback, code, message);
    }

    private void forward(boolean success) {
        initialize();
        if (callback == null) {
            return;
        }
        if (success) {
            callback.onSuccess(response.statusCode, response.headers, response.body);
        } else {
            callback.onFailure(response.statusCode, null, response.body);
        }
    }

    @Override
    public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
        response = new ResponseData(statusCode, headers, body);
        finish(true);
    }

    @Override
    public void onFailure(int statusCode, String errorCode, byte[] body) {
        response = new ResponseData(statusCode, null, body);
        finish(false);
    }

    @Override
    public int getResponseCode() {
        return callback == null ? 0 : callback.getResponseCode();
    }

    @Override
    public void onPurchaseFinished(ErrorInfo result, PurchaseRecord purchase) {
        this.result = result;
        this.purchase = purchase;
        finish(result.isSuccess());
    }

    @Override
    public void onConsumeFinished(PurchaseRecord purchase, ErrorInfo result) {
        this.result = result;
        finish(result.isSuccess());
    }

    @Override
    public void onInventoryQueried(ErrorInfo result, List<PurchaseRecord> purchases, List<ProductDetails> details) {
        this.result = result;
        this.owned = purchases;
        finish(result.isSuccess());
    }

    @Override
    public void onSkuDetailsQueried(ErrorInfo result, List<ProductDetails> details) {
        this.result = result;
        this.details = details;
        finish(result.isSuccess());
    }
}
