/*
 * Wraps a Play Billing client that is built in the constructor with this object as its purchase
 * listener, and offers query, purchase, subscription replacement and consume calls that return
 * false instead of throwing. The purchase and replacement flows park their caller's callback in a
 * single pending slot. onPurchasesUpdated hands the next update to that callback and empties the
 * slot, so only one flow can be open at a time. Both flows attach a SHA-256 hash of the player id
 * as the account id when a player id is set. ProrationMode turns a text kind of change into the
 * int that launchReplacementFlow maps to a proration mode.
 */
package unnamed;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obtarel.sakasho.core.network.SakashoRequest;

public class BillingHelper implements PurchasesUpdatedListener {
    static final String TAG;
    /**
     * Callback of the one purchase flow in progress, or null when none is. It is set before
     * launching and cleared on a launch failure or after the first onPurchasesUpdated.
     */
    private PurchaseCallback pendingListener;
    public BillingClient billingClient;
    public boolean playerSessionReady = false;

    // Kind of subscription change, kept as plain int constants
    public static final class ProrationMode {
        public static final int NONE = 1;
        public static final int UPGRADE = 2;
        public static final int DOWNGRADE = 3;
        public static final int CROSSGRADE = 4;
        public static final int NEW = 5;
        /**
         * Holds all five constants in declaration order. values() hands out a copy, so callers
         * cannot change this array.
         */
        private static final int[] VALUES;

        public static int[] values() {
            return VALUES.clone();
        }

        /**
         * Lookup ignores case: "Upgrade" lowercases to "upgrade" and yields UPGRADE (2). Null or
         * any unmatched text yields NONE (1).
         */
        public static int fromString(String value) {
            if(value == null) {
                return NONE;
            }

            String lowerValue = value.toLowerCase();
            int index = -1;
            // The hash switch only narrows the candidates. Each case still confirms with equals,
            // so a different string that shares a hash leaves index at -1 and ends as NONE.
            switch(lowerValue.hashCode()) {
                case -231171556: {
                    if(lowerValue.equals("upgrade")) {
                        index = 0;
                    }
                    break;
                }
                case 108960: {
                    if(lowerValue.equals("new")) {
                        index = 3;
                    }
                    break;
                }
                case 386748311: {
                    if(lowerValue.equals("crossgrade")) {
                        index = 2;
                    }
                    break;
                }
                case 1308176501: {
                    if(lowerValue.equals("downgrade")) {
                        index = 1;
                    }
                    break;
                }
            }

            switch(index) {
                case 0: {
                    return UPGRADE;
                }
                case 1: {
                    return DOWNGRADE;
                }
                case 2: {
                    return CROSSGRADE;
                }
                case 3: {
                    return NEW;
                }
                default:
                    return NONE;
            }
        }

        protected ProrationMode() {
        }

        static {
            VALUES = new int[]{NONE, UPGRADE, DOWNGRADE, CROSSGRADE, NEW};
        }
    }


    public interface SetupCallback {
        void onSetupFinished(BillingResult billingResult);
    }

    public interface SkuDetailsCallback {
        void onSkuDetails(BillingResult billingResult, Map<String, SkuDetails> details);
    }

    public interface PurchaseCallback {
        void onPurchaseResult(BillingResult billingResult, List<Purchase> purchases);
    }

    static {
        TAG = "cn";
    }

    public BillingHelper(Activity activity) {
        super();
        // Registering this helper as the listener routes every purchase update from the client
        // into onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An update that arrives while no callback is waiting is dropped. Otherwise the callback
        // gets it once, and the slot is then emptied so another flow can start.
        if(this.pendingListener != null) {
            this.pendingListener.onPurchaseResult(billingResult, purchases);
            this.pendingListener = null;
        }
    }

    /**
     * Synchronously collects every in-app purchase plus only the subscriptions not yet
     * acknowledged. Both types are queried before either status is checked. A non-zero response
     * code or a thrown error returns false. result is appended to only after both checks pass, and
     * it is never cleared first.
     */
    public final boolean queryAllPurchases(List<Purchase> result) {
        try {
            Purchase.PurchasesResult inappResult = this.billingClient.queryPurchases("inapp");
            Purchase.PurchasesResult subsResult = this.billingClient.queryPurchases("subs");
            if(inappResult.getBillingResult().getResponseCode() != 0) {
                return false;
            }

            if(subsResult.getBillingResult().getResponseCode() != 0) {
                return false;
            }

            List<Purchase> unacknowledgedSubsPurchases = new ArrayList<>();
            Iterator<Purchase> iterator = subsResult.getPurchasesList().iterator();
            while(iterator.hasNext()) {
                Purchase purchase = iterator.next();
                if(purchase.isAcknowledged()) {
                    continue;
                }

                unacknowledgedSubsPurchases.add(purchase);
            }

            result.addAll(inappResult.getPurchasesList());
            result.addAll(unacknowledgedSubsPurchases);
            return true;
        }
        catch(Throwable e) {
            return false;
        }
    }

    /**
     * Returns true once the asynchronous query has been handed to the client, not when details
     * exist. The callback later gets a map keyed by SKU id. A null list yields an empty map, and a
     * repeated SKU keeps its last entry.
     */
    public final boolean querySkuDetails(ArrayList<String> skuIds, String skuType, SkuDetailsCallback callback) {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(skuType).build();
        try {
            this.billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
                    Map<String, SkuDetails> resultMap = new HashMap<>();
                    if(details != null) {
                        Iterator<SkuDetails> iterator = details.iterator();
                        while(iterator.hasNext()) {
                            SkuDetails skuDetails = iterator.next();
                            resultMap.put(skuDetails.getSku(), skuDetails);
                        }
                    }

                    callback.onSkuDetails(billingResult, resultMap);
                }
            });
            return true;
        }
        catch(Throwable e) {
            return false;
        }
    }

    /**
     * Returns false while another flow's callback is pending. The callback is stored before the
     * launch, so an update raised during the launch still finds it. It is removed again if
     * building or launching throws.
     */
    public final boolean launchBillingFlow(Activity activity, SkuDetails details, PurchaseCallback callback) {
        if(hasPendingListener()) {
            return false;
        }

        this.pendingListener = callback;
        try {
            BillingFlowParams.Builder builder =
                    BillingFlowParams.newBuilder().setSkuDetails(details);
            attachAccountId(builder);
            this.billingClient.launchBillingFlow(activity, builder.build());
            return true;
        }
        catch(Throwable e) {
            this.pendingListener = null;
            return false;
        }
    }

    /**
     * When oldSku is given, the new SKU replaces it. upgradeRelation takes ProrationMode
     * constants: UPGRADE sends mode 2, DOWNGRADE and CROSSGRADE keep 4, and NONE, NEW or any other
     * value send 0. With a null oldSku no replacement fields are set.
     */
    public final boolean launchReplacementFlow(Activity activity, SkuDetails details, int upgradeRelation, String oldSku, PurchaseCallback callback) {
        if(hasPendingListener()) {
            return false;
        }

        BillingFlowParams.Builder builder =
                BillingFlowParams.newBuilder().setSkuDetails(details);
        attachAccountId(builder);
        if(oldSku != null) {
            // Billing library proration mode for the kind of change
            int prorationMode = 4;
            switch(upgradeRelation) {
                case ProrationMode.UPGRADE: {
                    prorationMode = 2;
                    break;
                }
                case ProrationMode.DOWNGRADE:
                case ProrationMode.CROSSGRADE: {
                    break;
                }
                default: {
                    prorationMode = 0;
                    break;
                }
            }

            builder.setReplaceSkusProrationMode(prorationMode).setOldSku(oldSku);
        }

        // The builder is complete before the callback is stored, so only a failed launch has to
        // undo the store.
        this.pendingListener = callback;
        try {
            this.billingClient.launchBillingFlow(activity, builder.build());
            return true;
        }
        catch(Throwable e) {
            this.pendingListener = null;
            return false;
        }
    }

    private boolean hasPendingListener() {
        return this.pendingListener != null;
    }

    public final boolean consumePurchase(String purchaseToken, ConsumeResponseListener listener) {
        ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken);
        try {
            this.billingClient.consumeAsync(consumeParams.build(), listener);
            return true;
        }
        catch(Throwable e) {
            return false;
        }
    }

    /**
     * Sets no account id when the player id is 0. Otherwise the decimal id, e.g. "42", is hashed
     * and written as lowercase hex. BigInteger drops leading zero bytes, so %064x pads back to the
     * full 64 characters of a 32-byte digest.
     */
    private static void attachAccountId(BillingFlowParams.Builder builder) {
        int playerId = SakashoRequest.getPlayerId();
        if(playerId == 0) {
            return;
        }

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e) {
            // Without SHA-256 the flow goes ahead with no account id instead of failing.
            return;
        }

        digester.update(Integer.toString(playerId).getBytes());
        String hashedPlayerId = String.format("%064x", new BigInteger(1, digester.digest()));
        builder.setAccountId(hashedPlayerId);
    }
}
