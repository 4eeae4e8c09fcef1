/*
 * Serves the billing side of the game: product lists, purchases through the in-app billing client
 * or a virtual-currency endpoint, balances, lot boxes, purchase counts, payment history and
 * transaction recovery. One shared instance owns a PaymentManager whose InAppBillingClient is
 * bound to the store's billing service by setUp on the main thread. getPublicKeyCallback writes a
 * key into that client, and dispose unbinds it and clears everything. Most other methods check
 * their arguments, build a path string and send a SakashoRequest whose result reaches the caller
 * through CookedResponseDelegate. Errors found before sending go to the callback through
 * ResponseSender.respondWithError.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.net.HttpURLConnection;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front over one shared instance. initialize must run first, because setUp, getPaymentManager, the
 * key callback and the purchase paths all read instance.
 */
public class BillingApi {
    /**
     * Replaced by initialize and set to null by dispose, after which handleActivityResult returns
     * false.
     */
    static BillingApi instance;
    static String TAG;
    /**
     * Set only when setup reports success. Later setUp calls then answer HTTP 200 with no headers
     * and an empty body at once, without touching the client.
     */
    boolean initialized;
    PaymentManager paymentManager;

    static {
        TAG = "ct";
    }

    private BillingApi(Context context) {
        this.paymentManager = new PaymentManager(context);
    }

    /**
     * BillingManager is initialized before the instance is built. A second call builds a new
     * instance and PaymentManager, and the previous one is not disposed here. Always returns true.
     */
    public static boolean initialize(Context context) {
        BillingManager.initialize();
        instance = new BillingApi(context);
        return true;
    }

    public static JsonCallbackHolder.JsonCallback getPublicKeyCallback() {
        return new JsonCallbackHolder.JsonCallback() {
            @Override
            public final void onResult(JSONObject json) throws JSONException {
                // The key is read from the response JSON and stored on the client below; the
                // strings built between are not used.
                String key = JsonUtils.getStringOrNull(json, "android_game_base64_encoded_public_key");
                String TAG2 = BillingApi.TAG;
                StringBuilder sb = new StringBuilder();
                sb.append("Get app public key :").append(key);
                PaymentManager manager = BillingApi.instance.paymentManager;
                StringBuilder append = new StringBuilder().append("setIabPublicKey(").append(key).append(")");
                // When the manager has no client, the key is dropped.
                if (manager.client != null) {
                    manager.client.publicKey = key;
                }
            }
        };
    }

    public static void setUp(final ResponseCallback callback) {
        // Captured once, so the runnable and listener below act on the instance current at this
        // call.
        final BillingApi billingApi = instance;
        if (billingApi.initialized) {
            if (callback != null) {
                callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.EMPTY);
                return;
            }
            return;
        }
        // Setup is posted to the main thread, so the callback is answered later from the listener,
        // not from this method.
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                PaymentManager manager = billingApi.paymentManager;
                // The client's debug logging follows the build type.
                boolean debug = SakashoSystem.isDebugBuild();
                if (manager.client != null) {
                    InAppBillingClient client = manager.client;
                    client.ensureAvailable();
                    client.debugLogging = debug;
                }
                InAppBillingClient.OnSetupFinishedListener listener = new InAppBillingClient.OnSetupFinishedListener() {
                    @Override
                    public final void onSetupFinished(ErrorInfo error) {
                        if (error.isSuccess()) {
                            // The flag is set before the callback runs, so a setUp call made from
                            // inside the callback returns at once.
                            billingApi.initialized = true;
                            if (callback != null) {
                                callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.EMPTY);
                                return;
                            }
                            return;
                        }
                        // Both a failed bind and the unavailable-service case below report
                        // BILLING_SETUP_FAILED, with the error's text appended.
                        ResponseSender.respondWithError(callback, ErrorCode.BILLING_SETUP_FAILED, "Failed to setup IAB: " + error);
                    }
                };
                if (manager.client != null) {
                    InAppBillingClient client = manager.client;
                    client.ensureAvailable();
                    // A client already marked setupDone throws inside the runnable instead of
                    // answering the callback.
                    if (client.setupDone) {
                        throw new IllegalStateException("IAB helper is already set up.");
                    }
                    // The connection is stored on the client before binding so that dispose can
                    // unbind it later.
                    client.serviceConnection = new InAppBillingClient.SetupServiceConnection(client, listener);
                    // Bind to the Play Store billing service only if it is present on the device
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> services = client.context.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        // The outcome is left to the service connection built with the listener
                        // above.
                        client.context.bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE);
                        return;
                    }
                    // Nothing was bound, so dispose must not unbind it.
                    client.serviceConnection = null;
                    listener.onSetupFinished(new ErrorInfo(3, "Billing service unavailable on device."));
                }
            }
        });
    }

    static PaymentManager getPaymentManager() {
        // Throws NullPointerException before initialize or after dispose, because instance is then
        // null.
        return instance.paymentManager;
    }

    /** The game's activity passes its results on: the purchase flow's comes back this way. */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return instance != null && instance.paymentManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Currencies 0 and 3 are refused before requestProducts. Every other value, including 2 and
     * values from 100 up, passes. The item-set detail flag is off.
     */
    public static void getProducts(final int currencyId, final Integer labelId, final int productType, final String masterGroupName, final int page, final int itemsPerPage, final ResponseCallback callback) {
        if (currencyId == 0) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, "currencyId not specified");
        } else if (currencyId == 3) {
            ResponseSender.respondWithError(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
        } else {
            requestProducts(currencyId, labelId, productType, masterGroupName, page, itemsPerPage, false, callback);
        }
    }

    /**
     * Same currency checks as getProducts, but the request asks for item-set detail.
     */
    public static void getProductsWithItemSetDetail(final int currencyId, final Integer labelId, final int productType, final String masterGroupName, final int page, final int itemsPerPage, final ResponseCallback callback) {
        if (currencyId == 0) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, "currencyId not specified");
        } else if (currencyId == 3) {
            ResponseSender.respondWithError(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
        } else {
            requestProducts(currencyId, labelId, productType, masterGroupName, page, itemsPerPage, true, callback);
        }
    }

    /**
     * Checks run in order: masterGroupName is allowed only with productType 3, then productType
     * must be 0..3, and 3 needs a name that checkNonEmptyString accepts. Any failure answers
     * INVALID_ARGUMENT and sends nothing. Example: currency 2, no label, type 0, page 2, ipp 20
     * give "/v2/payment/products?page=2&ipp=20&currency_id=3&type=0".
     */
    private static void requestProducts(final int currencyId, Integer labelId, int productType, String masterGroupName, int page, int itemsPerPage, boolean withDetail, ResponseCallback callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("/v2/payment").append("/").append("products").append("?page=").append(page).append("&ipp=").append(itemsPerPage).append("&currency_id=");
        // Currency 2 is sent to the server as 3, and below it routes the request through
        // PaymentManager.getUrl instead of a direct SakashoRequest.
        if (currencyId == 2) {
            builder.append(3);
        } else {
            builder.append(currencyId);
        }
        if (labelId != null) {
            builder.append("&label=").append(labelId);
        }
        // The page, currency and label are already appended by this point, but a refusal returns
        // before anything is sent.
        if (masterGroupName != null && productType != 3) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType with masterGroupName: " + productType);
            return;
        }
        switch (productType) {
            case 0:
            case 1:
            case 2:
                builder.append("&type=").append(productType);
                break;
            case 3:
                try {
                    ArgumentValidator.checkNonEmptyString(masterGroupName);
                } catch (IllegalArgumentException e) {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, "masterGroupName required");
                    return;
                }
                // Only the group name is URL-encoded; the numeric parts need no encoding.
                builder.append("&type=").append(productType).append("&master_group_name=").append(EncodingUtils.urlEncode(masterGroupName));
                break;
            default:
                ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, "Unsupported productType: " + productType);
                return;
        }
        if (withDetail) {
            builder.append("&with_item_set_detail=true");
        }
        if (currencyId == 2) {
            // QueryCallback wraps the caller's callback for this route.
            PaymentManager.getUrl(builder.toString(), new QueryCallback(callback));
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = builder.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * The work runs inside a Runnable passed to SakashoSystem.runOnMainThread. Currency 2 needs quantity 1 and
     * goes to BillingManager. Values of 100 and above are virtual-currency purchases. 3 and every
     * other value below 100 get UNSUPPORTED_CURRENCY.
     */
    public static void purchaseCurrency(final int productId, final int quantity, final int currencyId, final ResponseCallback callback) {
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (currencyId == 2) {
                    // The billing client handles one unit only, so a quantity of 0 or 2 gives
                    // INVALID_ARGUMENT.
                    if (quantity != 1) {
                        ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
                    } else {
                        BillingManager.processPurchase(BillingApi.instance.paymentManager, productId, quantity, callback);
                    }
                } else if (currencyId == 3) {
                    ResponseSender.respondWithError(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
                } else if (currencyId >= 100) {
                    // Example: product 5, quantity 2 and currency 100 give a body with product_id
                    // 5, quantity 2 and client_virtual_currency_id 100, sent to
                    // "/v2/virtual_currency" with method 1.
                    PurchaseRequest purchaseRequest = new PurchaseRequest(productId, quantity, currencyId, callback);
                    JSONObject param = new JSONObject();
                    try {
                        param.put("product_id", purchaseRequest.productId);
                        param.put("quantity", purchaseRequest.quantity);
                        param.put("client_virtual_currency_id", purchaseRequest.currencyId);
                        SakashoRequest request = new SakashoRequest();
                        request.path = "/v2/virtual_currency";
                        request.method = 1;
                        request.body = new CookedRequestBody(param.toString());
                        request.send(new CookedResponseDelegate(purchaseRequest.callback));
                    } catch (JSONException e) {
                        // A JSON error is reported with its message through respondWithMessage,
                        // not with an error code.
                        ResponseSender.respondWithMessage(purchaseRequest.callback, e.getMessage());
                    }
                } else {
                    ResponseSender.respondWithError(callback, ErrorCode.UNSUPPORTED_CURRENCY, null);
                }
            }
        });
    }

    /**
     * Only currencies from 100 up are accepted. Anything lower, including 2, gets
     * INVALID_ARGUMENT, where purchaseCurrency would give UNSUPPORTED_CURRENCY. The id array is
     * checked first, then the saved data, and each failure answers before any request is sent.
     */
    public static void purchaseCurrencyWithSavedData(final int productId, final int quantity, final int currencyId, final String[] virtualCurrencyIds, final String playerSavedData, final boolean isUpdate, final ResponseCallback callback) {
        SakashoSystem.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (currencyId >= 100) {
                    PurchaseRequest purchaseRequest = new PurchaseRequest(productId, quantity, currencyId, callback);
                    try {
                        ArgumentValidator.checkNonEmptyStringArray(virtualCurrencyIds);
                    } catch (IllegalArgumentException e) {
                        ResponseSender.respondWithError(purchaseRequest.callback, ErrorCode.INVALID_ARGUMENT, null);
                        return;
                    }
                    JSONObject savedData;
                    try {
                        // playerSavedData must parse as a JSON object; a JSON array or plain text
                        // fails with INVALID_JSON.
                        savedData = new JSONObject(playerSavedData);
                    } catch (JSONException e) {
                        ResponseSender.respondWithError(purchaseRequest.callback, ErrorCode.INVALID_JSON, null);
                        return;
                    }
                    JSONObject param = new JSONObject();
                    try {
                        param.put("product_id", purchaseRequest.productId);
                        param.put("quantity", purchaseRequest.quantity);
                        param.put("client_virtual_currency_id", purchaseRequest.currencyId);
                        param.put("player_saved_data", savedData);
                    } catch (JSONException e) {
                        ResponseSender.respondWithMessage(purchaseRequest.callback, e.getMessage());
                        return;
                    }
                    // Each id is encoded on its own, so the comma stays the separator. Example:
                    // ids {"a","b"} give "/v_2/virtual_currency/a,b?dont_delete=true".
                    String joinedKeys = EncodingUtils.joinUrlEncoded(virtualCurrencyIds, ",");
                    SakashoRequest request = new SakashoRequest();
                    StringBuilder builder = new StringBuilder();
                    builder.append("/v2/virtual_currency");
                    builder.append("/").append(joinedKeys);
                    builder.append("?dont_delete=true");
                    request.path = builder.toString();
                    // An update uses method 1, the same method purchaseCurrency uses; otherwise
                    // method 4 is set.
                    request.method = isUpdate ? 1 : 4;
                    request.body = new CookedRequestBody(param.toString());
                    request.send(new CookedResponseDelegate(purchaseRequest.callback));
                } else {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
                }
            }
        });
    }

    public static void getBoxMaster(int productId, int round, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        // Example: product 7 and round 2 give "/v1/payment/lot_products/7/box_master?round=2". No
        // argument checks run here or in the two lot-box methods below.
        request.path = "/v1/payment/lot_products/" + productId + "/box_master" + "?round=" + round;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getPlayerBox(int productId, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/payment/lot_products/" + productId + "/player_box";
        request.send(new CookedResponseDelegate(callback));
    }

    public static void upgradePlayerBox(int productId, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/payment/lot_products/" + productId + "/player_box/upgrade";
        // Method 2 is set here, while the two lot-box reads above set no method.
        request.method = 2;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getBalances(int[] clientVirtualCurrencyIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(clientVirtualCurrencyIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("/v2/virtual_currency/balances/");
        int index = 0;
        // A comma goes before every id except the first. Example: {1, 20} give
        // "/v2/virtual_currency/balances/1,20".
        while (index < clientVirtualCurrencyIds.length) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(clientVirtualCurrencyIds[index]);
            index++;
        }
        SakashoRequest request = new SakashoRequest();
        request.path = builder.toString();
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * The product lookup comes first. Only when it succeeds are transactions recovered, inside a
     * Runnable passed to SakashoSystem.runOnMainThread. Failures are forwarded unchanged, and with a null
     * callback getResponseCode returns 0.
     */
    private static void runRecovery(final boolean withRetry, boolean checkFirst, final ResponseCallback callback) {
        // Example: withRetry true and checkFirst false give
        // "/v2/payment/products?page=1&ipp=0&currency_id=99&type=1". Without retry the currency is
        // 98, and checkFirst adds "&label=1". 98 and 99 pass getProducts because it refuses only 0
        // and 3.
        int currencyId = withRetry ? 99 : 98;
        // The lookup uses type 1, page 1 and ipp 0 with no group name. It serves only to decide
        // whether recovery runs, and its response body is dropped.
        getProducts(currencyId, checkFirst ? 1 : null, 1, null, 1, 0, new ResponseCallback() {
            @Override
            public final void onSuccess(int statusCode, HttpHeader[] header, byte[] responseBody) {
                SakashoSystem.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        // instance is read when the runnable runs, not when runRecovery was
                        // called.
                        BillingManager.recoverTransactions(BillingApi.instance.paymentManager, withRetry, callback);
                    }
                });
            }

            @Override
            public final void onFailure(int statusCode, String errorMessage, byte[] responseBody) {
                // With a null callback, a failure is dropped.
                if (callback != null) {
                    callback.onFailure(statusCode, errorMessage, responseBody);
                }
            }

            @Override
            public final int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                }
                return 0;
            }
        });
    }

    public static boolean hasTransaction(String purchasePayload) {
        // Delegates to a static PaymentManager method and does not read instance.
        return PaymentManager.hasTransaction(purchasePayload);
    }

    /**
     * Does nothing when there is no instance. Otherwise every client reference is nulled and the
     * client is marked disposed before instance is cleared, so a second call does nothing.
     */
    public static void dispose() {
        if (instance != null) {
            BillingApi billingApi = instance;
            if (billingApi.paymentManager != null) {
                PaymentManager manager = billingApi.paymentManager;
                InAppBillingClient client = manager.client;
                client.setupDone = false;
                // Unbinding needs both a connection and a context. A device without the billing
                // service has its connection cleared in setUp, so unbinding is skipped.
                if (!(client.serviceConnection == null || client.context == null)) {
                    client.context.unbindService(client.serviceConnection);
                }
                client.disposed = true;
                client.context = null;
                client.serviceConnection = null;
                client.purchaseListener = null;
                client.pendingListener = null;
                manager.client = null;
                billingApi.paymentManager = null;
            }
            instance = null;
        }
    }

    public static void getProductsBoughtQuantityByGroup(int[] productIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(productIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The ids are joined with ByteCodec.join using a comma and placed as the last path
        // segment.
        String joinedIds = ByteCodec.join(productIds, ",");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/payment/" + "products_bought_quantity_by_group" + "/" + joinedIds;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void runPrimaryRecovery(ResponseCallback callback) {
        // Retry is on and no label is added, so the lookup uses currency 99.
        runRecovery(true, false, callback);
    }

    public static void runSecondaryRecovery(ResponseCallback callback) {
        // Retry is off and label 1 is added, so the lookup uses currency 98.
        runRecovery(false, true, callback);
    }

    public static void getPayments(String cursor, ResponseCallback callback) {
        // The cursor is encoded as a query value, and method 0 is set explicitly.
        String encodedCursor = EncodingUtils.urlEncode(cursor);
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/payment" + "?cursor=" + encodedCursor;
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getBalancesWithExpiredAt(int[] clientVirtualCurrencyIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(clientVirtualCurrencyIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Same check as getBalances, but the ids are joined with ByteCodec.join and the path ends
        // in balances_with_expired_at.
        String joinedIds = ByteCodec.join(clientVirtualCurrencyIds, ",");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/virtual_currency" + "/balances_with_expired_at/" + joinedIds;
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    public static void getBoughtQuantity(int[] productIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(productIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // Ids are joined with a comma into the last segment of "/v2/payment/bought_quantity/",
        // with method 0.
        String joinedIds = ByteCodec.join(productIds, ",");
        SakashoRequest request = new SakashoRequest();
        request.path = "/v2/payment" + "/bought_quantity/" + joinedIds;
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }
}
