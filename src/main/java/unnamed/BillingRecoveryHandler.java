/*
 * Coordinates Play Billing purchases, and the recovery of unfinished ones, against a game server.
 * Each asynchronous step is turned into a blocking call with the begin / waitUntilDone / reset
 * cycle inherited from WaitableOperation, and its outcome is read from state.isSucceeded()
 * afterwards. A purchase runs through PurchaseTask: it claims the static single-instance slot,
 * launches the purchase Activity, starts the billing flow, posts the receipt with
 * giveItemsToInventory and consumes one-time items. executeRecover repeats the grant-and-consume
 * steps for every owned purchase. Callbacks such as InventoryResponseCallback, ConsumeTask and the
 * purchase listener write into the shared fields response, sakashoErrorCode, iabResult and
 * purchases and then call finish, so each wait is begun before its asynchronous call is made.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivityV2;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リカバリー用フローを一元管理する
 */
public class BillingRecoveryHandler extends WaitableOperation {
    static final String TAG = "dr";
    /**
     * Single slot that claimInstance fills and finalizeRecovery frees; while another handler holds
     * it, PurchaseTask rejects new runs with PURCHASE_IN_PROGRESS.
     */
    static BillingRecoveryHandler instance;

    final ResponseCallback callback;
    final BillingHelper billingHelper;
    final SkuDetailsFetcher skuDetailsFetcher;
    private final String baseUrl;
    final String inventoriesUrl;

    /**
     * Public and read by PurchaseActivityLaunchWatcher, which treats a non-null value as the
     * purchase Activity having started; launchPurchasingActivity returns whatever it holds after
     * its wait.
     */
    public Activity purchasingActivity;
    /**
     * Set by PurchaseTask from launchPurchasingActivity and used as the host of the billing flow;
     * finalizeRecovery finishes it and clears it.
     */
    Activity launchedActivity;
    /**
     * Written by InventoryResponseCallback or SubscriptionTierResponseCallback on success, and
     * read only after the wait. It is cleared before each request so a body from an earlier
     * request is never parsed.
     */
    ResponseData response;
    /**
     * Written by the same callbacks on failure; after the wait it becomes the code of the thrown
     * CodedException.
     */
    String sakashoErrorCode;

    /**
     * Both are set by the listener from createPurchaseListener before it calls finish. After its
     * wait, launchPurchaseFlow reads them to choose the error code and to find the bought item.
     */
    private BillingResult iabResult;
    private List<Purchase> purchases;

    public BillingRecoveryHandler(BillingHelper billingHelper, ResponseCallback callback, String baseUrl) {
        this.skuDetailsFetcher = new SkuDetailsFetcher(billingHelper, callback);
        this.billingHelper = billingHelper;
        this.callback = callback;

        this.baseUrl = baseUrl;
        // With baseUrl B the grant endpoint is B/inventories; launchPurchaseFlow builds the
        // subscription tier URL from baseUrl on each call.
        this.inventoriesUrl = baseUrl + "/inventories";
    }

    /**
     * If a handler already holds the slot, returns false and changes nothing; otherwise stores
     * handler and returns true. For example, of two PurchaseTask runs the first gets true and the
     * second false until finalizeRecovery clears the slot.
     */
    public static boolean claimInstance(BillingRecoveryHandler handler) {
        if (instance != null) {
            return false;
        } else {
            instance = handler;
            return true;
        }
    }

    public static BillingRecoveryHandler getInstance() {
        return instance;
    }

    /** Runs the purchase of sku (PurchaseTask) on the blocking worker. */
    public void purchase(String sku) {
        SakashoSystem.post(new PurchaseTask(this, sku));
    }

    /**
     * Frees the single-instance slot when this handler holds it, so the next claimInstance can
     * succeed, then closes the launched Activity once.
     */
    void finalizeRecovery() {
        if (instance == this) {
            instance = null;
        }
        if (launchedActivity != null) {
            launchedActivity.finish();
            launchedActivity = null;
        }
    }

    /**
     * Starts the purchase Activity from the Activity given by SakashoSystem.getActivity() and blocks until
     * the wait is finished. The returned field can still be null, which is why PurchaseTask checks
     * again with isPurchasingActivityLaunched.
     */
    Activity launchPurchasingActivity() {
        begin();
        Activity activity = SakashoSystem.getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), SakashoIabPurchasingActivityV2.class);
        activity.startActivity(intent);
        waitUntilDone();
        reset();
        return purchasingActivity;
    }

    /**
     * Runs PurchaseActivityLaunchWatcher on a new thread and waits for its finish call. The result
     * is true once purchasingActivity became non-null within about five seconds; on timeout the
     * watcher has already sent INTERNAL_ERROR to requestCallback.
     */
    boolean isPurchasingActivityLaunched(ResponseCallback requestCallback) {
        begin();

        Thread thread = new Thread(new PurchaseActivityLaunchWatcher(this, requestCallback));
        thread.start();

        waitUntilDone();
        reset();

        return state.isSucceeded();
    }

    /** 購入情報をサーバーに送り、インベントリーへの付与結果を返す */
    JSONObject giveItemsToInventory(Purchase purchase, SkuDetails skuDetails, ResponseCallback requestCallback)
            throws JSONException, CodedException {
        // The request body holds the Play receipt JSON, its signature, and the price in micros
        // with its currency code; for example, a price of 1.99 is sent as 1990000.
        final JSONObject json = new JSONObject();
        json.put("receipt", purchase.getOriginalJson());
        json.put("signature", purchase.getSignature());
        json.put("price_amount_micros", skuDetails.getPriceAmountMicros());
        json.put("price_currency_code", skuDetails.getPriceCurrencyCode());

        String url = inventoriesUrl;
        String requestBody = json.toString();
        begin();
        // Cleared after begin so that after the wait only values written by this request's
        // callback are read.
        response = null;
        sakashoErrorCode = null;
        SakashoRequest request = new SakashoRequest();
        request.path = url;
        request.method = 1;
        request.body = new CookedRequestBody(requestBody);
        // InventoryResponseCallback forwards a failure to requestCallback only when it is
        // non-null, so with null, as executeRecover passes, the caller is not told about a single
        // failed grant.
        request.send(new CookedResponseDelegate(new InventoryResponseCallback(this, requestCallback)));
        waitUntilDone();
        reset();
        // The server error code travels in CodedException.code, which executeRecover compares
        // against ALREADY_ACKNOWLEDGED and RESOURCE_NOT_FOUND.
        if (!state.isSucceeded()) {
            throw new CodedException("Sakasho onError called", sakashoErrorCode);
        }

        // The body must decode to a JSON object; anything else surfaces as JSONException to the
        // caller.
        String responseBodyJson = ByteCodec.decode(response.body);

        return new JSONObject(responseBodyJson);
    }

    /**
     * ConsumeTask runs on SakashoSystem's worker while this thread waits. True means Play consumed
     * the item or reports it as no longer owned.
     */
    boolean consumePurchase(Purchase purchase) {
        begin();
        SakashoSystem.runOnWorker(new ConsumeTask(this, purchase));
        waitUntilDone();
        reset();
        return state.isSucceeded();
    }

    /**
     * Re-sends every owned purchase to the server, consumes the one-time items that were granted,
     * and answers callback once with the merged result. The work runs on the blocking worker.
     */
    public final void executeRecover() {
        SakashoSystem.post(new Runnable() {
            @Override
            public void run() {
                PurchaseMap inventory;
                try {
                    skuDetailsFetcher.ensureSessionReady();
                    ArrayList<Purchase> ownedPurchases = new ArrayList<>();
                    // Fills ownedPurchases. On false the error response is sent here, and the
                    // InventoryException only serves to leave the task through the catch below.
                    boolean isSuccess = skuDetailsFetcher.billingHelper.queryAllPurchases(ownedPurchases);
                    if (!isSuccess) {
                        ResponseSender.respondWithError(
                                skuDetailsFetcher.callback,
                                ErrorCode.PURCHASE_FAILED,
                                null
                        );
                        throw new InventoryException("Failed getting inventory from Google.");
                    }
                    inventory = new PurchaseMap(ownedPurchases);
                } catch (InventoryException e) {
                    return;
                }

                final Map<String, SkuDetails> skuDetailsMap;
                try {
                    skuDetailsMap = skuDetailsFetcher.fetchAllSkuDetails(inventory.getSkus());
                } catch (InventoryException e) {
                    return;
                }

                final ArrayList<JSONObject> jsonList = new ArrayList<>();
                // Set whenever a grant or consume step fails in a way that leaves the Play
                // transaction open; it is reported as exist_uncompleted_transactions.
                boolean existUncompletedTransactionInGoogle = false;
                for (String sku : inventory.getSkus()) {
                    try {
                        Purchase purchase = inventory.purchasesBySku.get(sku);
                        // One purchase that is not in PURCHASED state, such as a pending one, ends
                        // the whole recovery with PURCHASE_FAILED, and grants already made in this
                        // loop are not reported.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            ResponseSender.respondWithError(
                                    callback,
                                    ErrorCode.PURCHASE_FAILED,
                                    null
                            );
                            return;
                        }

                        SkuDetails skuDetails = skuDetailsMap.get(sku);
                        // SKUs without fetched details are skipped and do not set the flag.
                        if (skuDetails == null) {
                            continue;
                        }
                        try {
                            jsonList.add(giveItemsToInventory(purchase, skuDetails, null));
                        } catch (CodedException e) {
                            // ALREADY_ACKNOWLEDGED falls through to consumption with nothing added
                            // to jsonList. RESOURCE_NOT_FOUND skips the SKU quietly. Any other
                            // code leaves the Play purchase unconsumed and sets the flag.
                            if (ErrorCode.ALREADY_ACKNOWLEDGED.code.equals(e.code)) {
                                // 付与済みなので消費だけ行う
                            } else if (ErrorCode.RESOURCE_NOT_FOUND.code.equals(e.code)) {
                                continue;
                            } else {
                                existUncompletedTransactionInGoogle = true;
                                continue;
                            }
                        }

                        boolean consumed = true;
                        // Only one-time products are consumed; for subscriptions consumed stays
                        // true, so they never set the flag here.
                        if (skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
                            consumed = consumePurchase(purchase);
                        }

                        if (!consumed) {
                            existUncompletedTransactionInGoogle = true;
                        }
                    } catch (JSONException e) {
                        // A JSONException while building one request counts as an uncompleted
                        // transaction instead of stopping the loop.
                        existUncompletedTransactionInGoogle = true;
                    }
                }

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray recoveredInventories = new JSONArray();
                    Map<String, JSONObject> balanceHashMap = new HashMap<>();
                    for (JSONObject json : jsonList) {
                        JSONObject responseJson = new JSONObject();
                        // getBoolean and getJSONArray throw JSONException when a server field is
                        // missing, which turns the whole reply into INTERNAL_ERROR.
                        responseJson.put("already_given_inventory", json.getBoolean("already_given_inventory"));
                        responseJson.put("inventories", json.getJSONArray("inventories"));
                        recoveredInventories.put(responseJson);

                        JSONArray tempBalances = json.getJSONArray("balances");

                        for (int i = 0; i < tempBalances.length(); i++) {
                            JSONObject balance = tempBalances.getJSONObject(i);
                            // Balances are merged by client_virtual_currency_id and the last
                            // response wins; for example, if two grants each return a balance for
                            // id c, only the second object is kept.
                            String key = balance.getString("client_virtual_currency_id");
                            if (balanceHashMap.containsKey(key)) {
                                balanceHashMap.remove(key);
                            }
                            balanceHashMap.put(key, balance);
                        }
                    }

                    JSONArray balances = new JSONArray(balanceHashMap.values());

                    // The balances key is left out when no grant returned a balance, while
                    // recovered_inventories is always present, possibly empty.
                    if (balances.length() > 0) {
                        jsonObject.put("balances", balances);
                    }
                    jsonObject.put("recovered_inventories", recoveredInventories);
                    jsonObject.put("exist_uncompleted_transactions", existUncompletedTransactionInGoogle);

                    String responseBodyStr = jsonObject.toString();
                    // The merged result is delivered as a synthetic HTTP 200 with no headers, with
                    // the JSON encoded by ByteCodec.
                    callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.encode(responseBodyStr));
                } catch (JSONException e) {
                    ResponseSender.respondWithError(
                            callback,
                            ErrorCode.INTERNAL_ERROR,
                            null
                    );
                }
            }
        });
    }

    /**
     * Opens the Play purchase UI, blocks until the listener reports, and returns the purchase for
     * the target SKU. Every failure path has sent an error response before throwing.
     */
    final Purchase launchPurchaseFlow(
            Activity purchasingActivity, SkuDetails targetSkuInfo, SkuDetailsFetcher.SkuType itemType)
            throws PurchaseFlowException {
        boolean isSubscription = itemType == SkuDetailsFetcher.SkuType.SUBS;

        // Begun before the flow starts so the listener's finish call has a wait to end. The
        // subscription branch begins and resets its own wait for the tier request, then begins
        // again before launching.
        begin();

        boolean purchaseFlowRequestSuccess = false;

        if (itemType == SkuDetailsFetcher.SkuType.IN_APP) {
            purchaseFlowRequestSuccess = billingHelper.launchBillingFlow(
                    purchasingActivity,
                    targetSkuInfo,
                    createPurchaseListener()
            );
        } else if (isSubscription) {
            // サブスクリプションオブジェクト購入処理
            int purchaseCategory;
            String currentSubscriptionSku;
            try {
                String sku = targetSkuInfo.getSku();
                begin();
                response = null;
                sakashoErrorCode = null;
                // Asks the server how the target SKU relates to the current subscription; the
                // reply's subscription_tier object supplies purchase_mode and current_sku.
                String url = baseUrl + "/subscription_tier?sku_to_buy=" + sku;
                SakashoRequest request = new SakashoRequest();
                request.path = url;
                request.method = 0;
                request.send(new CookedResponseDelegate(new SubscriptionTierResponseCallback(this, null)));
                waitUntilDone();
                reset();
                if (!state.isSucceeded()) {
                    throw new CodedException("Sakasho onError called", sakashoErrorCode);
                }
                String responseBodyJson = ByteCodec.decode(response.body);
                JSONObject subscriptionTier = new JSONObject(responseBodyJson).getJSONObject("subscription_tier");
                // fromString maps purchase_mode to a ProrationMode value, and only NEW and UPGRADE
                // launch a flow below.
                purchaseCategory = BillingHelper.ProrationMode.fromString(
                        JsonUtils.getStringOrNull(subscriptionTier, "purchase_mode"));
                currentSubscriptionSku = JsonUtils.getStringOrNull(subscriptionTier, "current_sku");
            } catch (Exception e) {
                ResponseSender.respondWithError(callback,
                        ErrorCode.REQUEST_FAILED, "Failed to retrieve subscription tier information");
                throw new PurchaseFlowException("failed in fetching subscription tier information");
            }

            begin();

            switch (purchaseCategory) {
                case BillingHelper.ProrationMode.NEW:
                    // A new subscription replaces nothing, so no current SKU is passed.
                    purchaseFlowRequestSuccess = billingHelper.launchReplacementFlow(
                            purchasingActivity,
                            targetSkuInfo,
                            BillingHelper.ProrationMode.NEW,
                            null,
                            createPurchaseListener());
                    break;
                case BillingHelper.ProrationMode.UPGRADE:
                    purchaseFlowRequestSuccess = billingHelper.launchReplacementFlow(
                            purchasingActivity,
                            targetSkuInfo,
                            purchaseCategory,
                            currentSubscriptionSku,
                            createPurchaseListener());
                    break;
                // Any other mode leaves purchaseFlowRequestSuccess false and is answered below as
                // a failed launch.
                default:
                    break;
            }
        }

        // False means the flow never started, so no listener call will end the wait begun above.
        if (!purchaseFlowRequestSuccess) {
            ResponseSender.respondWithError(
                    callback,
                    ErrorCode.PURCHASE_FAILED,
                    "Failed to begin launching purchase flow"
            );
            throw new PurchaseFlowException("launchPurchaseFlow Failed");
        }

        waitUntilDone();
        reset();
        Purchase purchase = null;
        // Maps the billing response code to the caller's error: USER_CANCELED and
        // ITEM_ALREADY_OWNED keep their meaning and every other code becomes PURCHASE_FAILED. With
        // no result at all, the failure is reported as a user cancel.
        if (!state.isSucceeded()) {
            // 成功 / 失敗を知らせる
            if (iabResult != null) {
                switch (iabResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        ResponseSender.respondWithError(
                                callback,
                                ErrorCode.USER_CANCELED,
                                null
                        );
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        ResponseSender.respondWithError(
                                callback,
                                ErrorCode.ITEM_ALREADY_OWNED,
                                null
                        );
                        break;
                    default: {
                        ResponseSender.respondWithError(
                                callback,
                                ErrorCode.PURCHASE_FAILED,
                                "unknown error occured"
                        );
                        break;
                    }
                }
            } else {
                ResponseSender.respondWithError(
                        callback,
                        ErrorCode.USER_CANCELED,
                        null
                );
            }
            throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
        }

        if (purchases == null) {
            ResponseSender.respondWithError(callback, ErrorCode.PURCHASE_FAILED, null);
            throw new PurchaseFlowException("onIabPurchaseFinished isFailure");
        }
        // Play can return several purchases; the first one whose SKU equals the target is used.
        for (Purchase p : purchases) {
            if (p.getSku().equals(targetSkuInfo.getSku())) {
                purchase = p;
                break;
            }
        }

        if (purchase == null) {
            ResponseSender.respondWithError(
                    callback,
                    ErrorCode.PURCHASE_FAILED,
                    "unknown error occured"
            );
            throw new PurchaseFlowException("Returned purchases do not contain the target sku");
        }

        return purchase;
    }

    private BillingHelper.PurchaseCallback createPurchaseListener() {
        return new BillingHelper.PurchaseCallback() {
            @Override
            public void onPurchaseResult(BillingResult iabResult, List<Purchase> purchases) {
                BillingRecoveryHandler.this.iabResult = iabResult;
                BillingRecoveryHandler.this.purchases = purchases;
                // Success means exactly response code OK. The fields are written before finish so
                // the waiting thread reads this call's values.
                finish(BillingRecoveryHandler.this.iabResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }
        };
    }
}
