/*
 * Wraps the store's in-app billing service. SetupServiceConnection takes the bound service, checks
 * in-app support and marks setup done, and only after that can purchases and queries run. The
 * asyncInProgress flag lets one operation run at a time: beginAsyncOperation claims it, and
 * endAsyncOperation or deliver releases it. A purchase flow keeps its request code, callback and
 * item type until handleActivityResult matches the returning result and clears the callback.
 * Purchases reach callers only after verified has checked their RSA signature against publicKey.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's in-app billing service (version 3). BillingApi.setUp binds it; a purchase
 * flow's result comes back through the activity's onActivityResult. Purchases count only when
 * their data is signed with the key in publicKey. The runnables InAppBillingInventoryTask,
 * InAppBillingConsumeTask and InAppBillingSkuDetailsTask do the service calls off the caller's
 * thread.
 */
public final class InAppBillingClient {
    /**
     * The billing API version passed to every service call.
     */
    static final int API_VERSION = 3;
    /**
     * Codes the client uses when it builds an ErrorInfo itself: USER_CANCELED for a cancelled
     * flow, ERROR for remote or intent failures, and VERIFICATION_FAILED for a purchase signature
     * that does not verify.
     */
    static final int USER_CANCELED = 1;
    static final int ERROR = 6;
    static final int VERIFICATION_FAILED = -1003;

    Context context;
    ServiceConnection serviceConnection;
    IInAppBillingService service;
    /**
     * Set true only when isBillingSupported returns 0, and ensureReady rejects operations until
     * then.
     */
    boolean setupDone;
    /**
     * Read by SetupServiceConnection and deliver; it is volatile so that the background tasks see
     * a change made on another thread.
     */
    volatile boolean disposed;
    boolean debugLogging;
    String publicKey;
    /**
     * Non-null only while a purchase flow is outstanding, which lets handleActivityResult tell its
     * own result from other activity results.
     */
    PurchaseFlowCallback purchaseListener;
    OnSetupFinishedListener pendingListener;
    /**
     * Guarded by the synchronized begin and end methods, and true while a purchase flow or a
     * background task holds the client.
     */
    boolean asyncInProgress;
    int requestCode;
    /**
     * Kept so that handleActivityResult can build the PurchaseRecord with the type the flow was
     * started for.
     */
    String purchaseItemType;

    public interface OnSetupFinishedListener {
        void onSetupFinished(ErrorInfo result);
    }

    public interface PurchaseFlowCallback {
        void onPurchaseFinished(ErrorInfo result, PurchaseRecord purchase);
    }

    public interface ConsumeCallback {
        void onConsumeFinished(PurchaseRecord purchase, ErrorInfo result);
    }

    public interface InventoryCallback {
        void onInventoryQueried(ErrorInfo result, List<PurchaseRecord> purchases, List<ProductDetails> details);
    }

    public interface SkuQueryCallback {
        void onSkuDetailsQueried(ErrorInfo result, List<ProductDetails> details);
    }

    /**
     * Takes the service once bound, checks that it sells in-app items, and reports to the client's
     * pendingListener (dropped by dispose).
     */
    static final class SetupServiceConnection implements ServiceConnection {
        final InAppBillingClient client;

        /**
         * The listener is stored on the client rather than here, so clearing
         * client.pendingListener stops the report.
         */
        SetupServiceConnection(InAppBillingClient client, OnSetupFinishedListener listener) {
            this.client = client;
            client.pendingListener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A client disposed of before the bind completes takes no service and reports nothing.
            if (client.disposed) {
                return;
            }
            client.service = IInAppBillingService.Stub.asInterface(binder);
            ErrorInfo result;
            try {
                // Any nonzero code leaves setupDone false and is passed on to the listener as the
                // result code.
                int response = client.service.isBillingSupported(API_VERSION, client.context.getPackageName(), "inapp");
                client.setupDone = response == 0;
                result = new ErrorInfo(response, client.setupDone ? "Setup successful." : "Billing v3 is not supported.");
            } catch (RemoteException e) {
                // setupDone keeps its earlier value here, and the listener gets ERROR (6).
                result = new ErrorInfo(ERROR, "RemoteException while setting up in-app billing.");
            }
            if (client.pendingListener != null) {
                client.pendingListener.onSetupFinished(result);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; setupDone is left as it was.
            client.service = null;
        }
    }

    public InAppBillingClient(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    void ensureAvailable() {
        if (disposed) {
            throw new IllegalStateException("The billing client was disposed of.");
        }
    }

    void ensureReady(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; can't " + operation);
        }
    }

    /**
     * Throws while another operation holds the flag, so a second flow or task started before the
     * first one ends fails at once instead of overlapping.
     */
    synchronized void beginAsyncOperation(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't " + operation + " while another billing operation runs.");
        }
        asyncInProgress = true;
    }

    synchronized void endAsyncOperation() {
        asyncInProgress = false;
    }

    /** Ends the async operation and runs the result on the handler's thread, unless disposed of. */
    void deliver(Handler handler, Runnable result) {
        // The flag is released before the post, so a new operation can start before this callback
        // runs on the handler's thread.
        endAsyncOperation();
        // Once the client is disposed of, the result is dropped, but the flag has still been
        // cleared.
        if (!disposed && result != null) {
            handler.post(result);
        }
    }

    /** Asks the service for a buy intent and starts it; the result comes to handleActivityResult. */
    void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, PurchaseFlowCallback callback, String extraData) {
        ensureAvailable();
        ensureReady("launchPurchaseFlow");
        // Every exit from here has to release the flag. The early return and the catch call
        // endAsyncOperation, and a started flow keeps the flag until handleActivityResult.
        beginAsyncOperation("launchPurchaseFlow");
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = responseCode(buyIntent.get("RESPONSE_CODE"));
            if (response != 0) {
                endAsyncOperation();
                // The callback runs on the caller's thread here, with a null purchase.
                callback.onPurchaseFinished(new ErrorInfo(response, "Unable to buy " + sku), null);
                return;
            }
            // Stored only once the buy intent is granted, so handleActivityResult matches only a
            // flow that was actually started.
            this.requestCode = requestCode;
            this.purchaseListener = callback;
            this.purchaseItemType = itemType;
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            endAsyncOperation();
            // Clears the listener in case starting the intent failed after it was stored, so a
            // stray activity result does not reach this callback.
            purchaseListener = null;
            callback.onPurchaseFinished(new ErrorInfo(ERROR, "Failed to start the purchase of " + sku), null);
        }
    }

    /**
     * Takes the result of the purchase flow (false for any other request) and hands the purchase,
     * once its signature is verified, to the flow's callback.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read into a local because the field is cleared below, before the callback runs.
        PurchaseFlowCallback listener = purchaseListener;
        // With a foreign request code or no pending flow, the method returns false without
        // touching the flag, leaving the result to other handlers.
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        ensureAvailable();
        ensureReady("handleActivityResult");
        endAsyncOperation();
        purchaseListener = null;
        // This is the default for any result other than a usable OK: RESULT_CANCELED maps to
        // USER_CANCELED (1) and anything else to ERROR (6). For example, RESULT_OK with null data
        // also ends as ERROR.
        ErrorInfo result = new ErrorInfo(resultCode == Activity.RESULT_CANCELED ? USER_CANCELED : ERROR, "Purchase ended with result " + resultCode);
        PurchaseRecord purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // An OK result with no RESPONSE_CODE extra counts as 0 and goes on to verification.
            int response = responseCode(data.hasExtra("RESPONSE_CODE") ? data.getExtras().get("RESPONSE_CODE") : null);
            result = new ErrorInfo(response, "Purchase failed");
            if (response == 0) {
                purchase = verified(purchaseItemType, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                // A good response whose signature fails becomes VERIFICATION_FAILED (-1003) with a
                // null purchase.
                result = purchase != null ? new ErrorInfo(0, "Success") : new ErrorInfo(VERIFICATION_FAILED, "Signature verification failed");
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /** The purchase, if its data is signed with publicKey; null with a missing or wrong key. */
    PurchaseRecord verified(String itemType, String purchaseData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // publicKey must be Base64 of an X.509-encoded RSA key; a null or malformed key throws
            // and falls to the catch.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The signature is checked over the UTF-8 bytes of the purchase data exactly as
            // received.
            verifier.update(ByteCodec.encode(purchaseData));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new PurchaseRecord(itemType, purchaseData, signature);
            }
        } catch (Exception e) {
            // no key, a key or signature that does not decode, or unreadable purchase data
        }
        // Reached both when the signature does not match and after any exception.
        return null;
    }

    /** Adds the verified purchases the service holds of a type to out. */
    ErrorInfo queryPurchases(String itemType, List<PurchaseRecord> out) {
        // A null token asks for the first page. Each answer may carry a token for the next page,
        // and the loop stops when none comes back.
        String continuation = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuation);
                int response = responseCode(owned.get("RESPONSE_CODE"));
                // A failing page returns at once, and purchases from earlier pages stay in out.
                if (response != 0) {
                    return new ErrorInfo(response, "Error querying owned items");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Data and signatures are paired by index. Entries that fail verification are
                // skipped without an error, so out can hold fewer items than the service sent.
                for (int i = 0; i < data.size(); i++) {
                    PurchaseRecord purchase = verified(itemType, data.get(i), signatures.get(i));
                    if (purchase != null) {
                        out.add(purchase);
                    }
                }
                continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuation != null);
        } catch (RemoteException e) {
            return new ErrorInfo(ERROR, "RemoteException while querying owned items");
        }
        return new ErrorInfo(0, "Success");
    }

    /** Adds the store's details of the given items to out. */
    ErrorInfo querySkuDetails(String itemType, List<String> skus, List<ProductDetails> out) {
        // With no items the service is not called and out stays unchanged.
        if (skus.isEmpty()) {
            return new ErrorInfo(0, "Success");
        }
        Bundle query = new Bundle();
        // Copied because the Bundle takes only an ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        try {
            Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
            int response = responseCode(answer.get("RESPONSE_CODE"));
            if (response != 0) {
                return new ErrorInfo(response, "Error querying item details");
            }
            for (String json : answer.getStringArrayList("DETAILS_LIST")) {
                out.add(new ProductDetails(json));
            }
        } catch (RemoteException | JSONException e) {
            // One bad JSON entry fails the whole call, although entries before it stay in out.
            return new ErrorInfo(ERROR, "Error reading item details: " + e);
        }
        return new ErrorInfo(0, "Success");
    }

    /** The service's response code, sent as an int or a long; absent means OK. */
    static int responseCode(Object value) {
        // Accepts any Number, so Long 7 gives 7 and null gives 0; a non-number throws
        // ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }
}
