/*
 * Drives in-app purchases end to end against a fake store bound through Robolectric and a fake
 * game server. paid binds PaidStore as the billing service, keeps the app's public key among the
 * server settings, logs in and runs BillingApi.setUp. toScreen then starts a purchase and idles
 * the main looper until the store's buy intent is launched, and pay delivers the purchase screen's
 * result, signed with a chosen RSA key. Within a test these helpers must run in that order. Other
 * tests cover currency checks, virtual-currency purchases, recovery of journaled transactions, box
 * gacha and balance queries through server.keep and server.kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillingApiTest extends ServerTestCase {
    /**
     * Settings key for the app's Base64 public key; JSONObject.put with a null value leaves the
     * key out, which is how paid(null) gives no key.
     */
    static final String KEY = "android_game_base64_encoded_public_key";
    /**
     * The only product the store lists: $120.99, or 120,990,000 micros, in USD.
     */
    static final String GEM = "{\"productId\":\"gem_100\",\"price\":\"$120.99\",\"price_amount_micros\":120990000,\"price_currency_code\":\"USD\"}";

    /** A paid store (test code only): it sells gem_100, holds what a test puts in owned, notes what it consumes. */
    static final class PaidStore extends IInAppBillingService.Stub {
        /**
         * Purchase data and signatures returned by getPurchases; tests fill both lists in pairs,
         * so an index in one matches the same index in the other.
         */
        final ArrayList<String> owned = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        /**
         * Purchase tokens in the order consumePurchase received them.
         */
        final List<String> consumed = new ArrayList<>();

        @Override
        public int isBillingSupported(int version, String packageName, String type) {
            // 0 is the billing API's OK response, so billing always counts as supported.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
            // The requested skus are ignored; the answer always lists GEM.
            Bundle answer = new Bundle();
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(List.of(GEM)));
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            // The buy intent only needs to be launchable; tests detect it through the last intent
            // sender request, not through its action.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int version, String packageName, String type, String continuation) {
            Bundle answer = new Bundle();
            // The continuation token is ignored, so all owned purchases come back in one page.
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int version, String packageName, String token) {
            // Every consume succeeds with 0 and is recorded.
            consumed.add(token);
            return 0;
        }
    }

    static KeyPair keys() throws Exception {
        // Each call makes a fresh 1024-bit RSA pair, so keys from two calls do not match each
        // other.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String encoded(KeyPair keys) {
        // The X.509-encoded public key in Base64, the form kept under KEY as the app key.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    static String purchaseData(int productId) {
        // The product id drives the order id, the payload and the purchase token, so product 5
        // gives token-5; the store product is always gem_100.
        return "{\"orderId\":\"order-" + productId + "\",\"productId\":\"gem_100\",\"developerPayload\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}";
    }

    static String sign(PrivateKey key, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64-encoded, which is the form the result intent
        // carries under INAPP_DATA_SIGNATURE.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Makes the store paid, keeps the app key (none if null) among the settings, logs in, sets billing up. */
    PaidStore paid(String publicKey) throws Exception {
        PaidStore store = new PaidStore();
        // The service is registered under the store package, so the bind intent resolves to it and
        // binds to the store's binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "Billing";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        BillingApi.initialize(activity);
        server.keep("/v1/setting", new JSONObject().put(KEY, publicKey).toString());
        login();
        Answer setUp = new Answer();
        BillingApi.setUp(setUp);
        // If billing does not come up, the setup body is shown as the failure message.
        assertTrue(setUp.await().body, setUp.success);
        // Canned answer for starting a transaction, mapping the purchase to the store product
        // gem_100.
        server.keep("/v2/payment/transaction", "{\"platform_product_id\":\"gem_100\"}");
        return store;
    }

    /** Starts buying the product and waits for the store's purchase screen; the journal holds it meanwhile. */
    Answer toScreen(int productId) throws Exception {
        // The last launched request is noted, so a new purchase screen shows up as a change of
        // reference.
        Object before = shadowOf(activity).getLastIntentSenderRequest();
        Answer bought = new Answer();
        // Quantity 1 and currency 2 take the store route in these tests.
        BillingApi.purchaseCurrency(productId, 1, 2, bought);
        // The loop drains main-looper tasks until the screen is launched, and fails after 10
        // seconds rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(activity).getLastIntentSenderRequest() == before) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no purchase screen", System.currentTimeMillis() < end);
        }
        // While the screen is open, the journal entry exists, keyed by the product id as a string.
        assertTrue(BillingApi.hasTransaction(String.valueOf(productId)));
        return bought;
    }

    /** The purchase screen ends: the game's activity gets its result, signed by signer. */
    void pay(int productId, int resultCode, PrivateKey signer) throws Exception {
        String data = purchaseData(productId);
        // RESPONSE_CODE is always 0 here; resultCode decides between a finished and a canceled
        // screen, and signer decides whether the signature matches the app key.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(signer, data));
        // 10001 is the request code the result is delivered under.
        shadowOf(activity).callOnActivityResult(10001, resultCode, result);
    }

    Answer call(Consumer<ResponseCallback> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        return answer.await();
    }

    /** The answer is what the server keeps under the path. */
    void answers(String path, Consumer<ResponseCallback> request) throws Exception {
        // The kept answer names its own path, so the assertion shows which path the request used.
        server.keep(path, new JSONObject().put("at", path).toString());
        assertEquals(path, call(request).json().getString("at"));
    }

    @Test
    public void setUpAndTearDownStoreBilling() throws Exception {
        assertTrue(BillingApi.initialize(activity));
        // Without a bound store, setup fails with BILLING_SETUP_FAILED.
        assertEquals("BILLING_SETUP_FAILED", call(BillingApi::setUp).code());
        BillingApi.dispose();

        paid("key");
        Answer again = new Answer();
        BillingApi.setUp(again);
        // No await: a second setUp after a successful one is expected to answer synchronously.
        assertTrue("answered at once", again.success);
        BillingApi.dispose();
        // dispose unbinds exactly the one store connection and clears the instance.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertNull(BillingApi.instance);
    }

    @Test
    public void productListsGetTheStorePricesOnceBillingIsSetUp() throws Exception {
        BillingApi.initialize(activity);
        login();
        String products = "{\"products\":[{\"id\":5,\"platform_product_id\":\"gem_100\"},{\"id\":6}]}";
        server.keep("/v2/payment/products", products);
        // Before billing is set up, the product list is passed through unchanged.
        assertEquals(products, call(cb -> BillingApi.getProducts(2, null, 0, null, 1, 20, cb)).body);
        answers("/v2/payment/products", cb -> BillingApi.getProductsWithItemSetDetail(1, 7, 3, "gems", 2, 10, cb));
        // Currency 3 is not supported for product lists.
        assertEquals("UNSUPPORTED_CURRENCY", call(cb -> BillingApi.getProducts(3, null, 0, null, 1, 20, cb)).code());
        // Currency 1 together with a group name is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> BillingApi.getProducts(1, null, 0, "gems", 1, 20, cb)).code());

        paid(null);
        server.keep("/v2/payment/products", products);
        // Once billing is set up, products that have a platform id get the store price.
        JSONObject priced = call(cb -> BillingApi.getProducts(2, null, 0, null, 1, 20, cb)).json();
        JSONObject gem = priced.getJSONArray("products").getJSONObject(0);
        // Whole units: the cents of a dollar price are dropped.
        assertEquals(120, gem.getInt("price"));
        assertEquals("USD", gem.getString("currency_code"));
        // Product 6 has no platform id, so it gets no price.
        assertFalse(priced.getJSONArray("products").getJSONObject(1).has("price"));
    }

    @Test
    public void buyWithRealMoney() throws Exception {
        BillingApi.initialize(activity);
        // Before billing is set up, a store purchase fails and leaves no journal entry.
        assertEquals("BILLING_SETUP_FAILED", call(cb -> BillingApi.purchaseCurrency(5, 1, 2, cb)).code());
        assertFalse(BillingApi.hasTransaction("5"));

        KeyPair keys = keys();
        PaidStore store = paid(encoded(keys));
        // Nothing has been confirmed before the purchase starts.
        assertNull(server.kept("/v2/payment/transaction/1"));
        Answer bought = toScreen(5);
        pay(5, Activity.RESULT_OK, keys.getPrivate());
        assertTrue(bought.await().body, bought.success);
        JSONObject confirmed = new JSONObject(server.kept("/v2/payment/transaction/1"));
        // The confirmation carries the raw purchase data as its receipt and the store price as
        // 120, as in the product list.
        assertEquals(purchaseData(5), confirmed.getString("receipt"));
        assertEquals(120, confirmed.getInt("platform_price"));
        // The purchase token is consumed exactly once.
        assertEquals(List.of("token-5"), store.consumed);
        // A finished purchase leaves the journal.
        assertFalse(BillingApi.hasTransaction("5"));
    }

    @Test
    public void aPurchaseNotSignedWithTheAppKeyIsRefusedAndACanceledOneDropped() throws Exception {
        KeyPair keys = keys();
        // paid(null) keeps no app key, so no signature can be checked.
        PaidStore store = paid(null);
        Answer unkeyed = toScreen(5);
        pay(5, Activity.RESULT_OK, keys.getPrivate());
        assertEquals("PURCHASE_FAILED", unkeyed.await().code());
        // The key now set comes from a second keys() call, so it does not match the pair that
        // signs product 6.
        BillingApi.getPublicKeyCallback().onResult(new JSONObject().put(KEY, encoded(keys())));
        Answer wrongKey = toScreen(6);
        pay(6, Activity.RESULT_OK, keys.getPrivate());
        assertEquals("PURCHASE_FAILED", wrongKey.await().code());
        // The second transaction's body has no receipt, so the refused purchase was not confirmed.
        assertFalse(new JSONObject(server.kept("/v2/payment/transaction/2")).has("receipt"));
        assertTrue(store.consumed.isEmpty());
        // Refused purchases stay in the journal and block a new purchase of the same product.
        assertTrue(BillingApi.hasTransaction("5") && BillingApi.hasTransaction("6"));
        assertEquals("PURCHASE_IN_PROGRESS", call(cb -> BillingApi.purchaseCurrency(6, 1, 2, cb)).code());

        Answer canceled = toScreen(7);
        pay(7, Activity.RESULT_CANCELED, keys.getPrivate());
        assertEquals("USER_CANCELED", canceled.await().code());
        // The canceled transaction is reported with action 1, and its journal entry is dropped.
        assertEquals(1, new JSONObject(server.kept("/v2/payment/transaction/3")).getInt("action"));
        assertFalse(BillingApi.hasTransaction("7"));
    }

    @Test
    public void currencyRules() throws Exception {
        login();
        BillingApi.initialize(activity);
        // Quantity 2 is refused for currency 2.
        assertEquals("INVALID_ARGUMENT", call(cb -> BillingApi.purchaseCurrency(5, 2, 2, cb)).code());
        // Currencies 3 and 99 are not supported, and none of these calls reaches the server.
        assertEquals("UNSUPPORTED_CURRENCY", call(cb -> BillingApi.purchaseCurrency(5, 1, 3, cb)).code());
        assertEquals("UNSUPPORTED_CURRENCY", call(cb -> BillingApi.purchaseCurrency(5, 1, 99, cb)).code());
        // With saved data, currency 99 fails as INVALID_ARGUMENT instead of UNSUPPORTED_CURRENCY.
        assertEquals("INVALID_ARGUMENT", call(cb -> BillingApi.purchaseCurrencyWithSavedData(5, 1, 99, new String[] {"gem"}, "{}", true, cb)).code());
        assertNull(server.kept("/v2/virtual_currency"));
        assertNull(server.kept("/v2/virtual_currency/gem"));
        assertNull(server.kept("/v2/payment/transaction/1"));
    }

    @Test
    public void buyWithAVirtualCurrency() throws Exception {
        login();
        // Currency 100 is bought without the store, and the order goes straight to the server.
        assertTrue(call(cb -> BillingApi.purchaseCurrency(7, 2, 100, cb)).success);
        JSONObject sent = new JSONObject(server.kept("/v2/virtual_currency"));
        assertEquals(7, sent.getInt("product_id"));
        assertEquals(2, sent.getInt("quantity"));
        assertEquals(100, sent.getInt("client_virtual_currency_id"));
        assertTrue(call(cb -> BillingApi.purchaseCurrencyWithSavedData(7, 1, 100, new String[] {"gem", "coin"}, "{\"level\":3}", false, cb)).success);
        // Save-data names go into the path, and the JSON text is sent as a nested object.
        assertEquals(3, new JSONObject(server.kept("/v2/virtual_currency/gem,coin")).getJSONObject("player_saved_data").getInt("level"));
    }

    @Test
    public void recoverUnfinishedTransactions() throws Exception {
        BillingApi.initialize(activity);
        login();
        // With an empty journal, primary recovery reports nothing unfinished.
        assertFalse(call(BillingApi::runPrimaryRecovery).json().getBoolean("exist_uncompleted_transactions"));
        // Journals a transaction for product 5 directly, so recovery has an entry to find.
        PaymentManager.saveTransaction(true, new PaymentManager.Transaction(5, "1", "gem_100", 120, 120000000L, "JPY", 1));
        assertTrue(BillingApi.hasTransaction("5"));
        assertFalse(BillingApi.hasTransaction("6"));
        // Secondary recovery needs billing set up; when it fails, the entry stays in place.
        assertEquals("BILLING_SETUP_FAILED", call(BillingApi::runSecondaryRecovery).code());
        assertTrue(BillingApi.hasTransaction("5"));
    }

    @Test
    public void recoveryFinishesWhatTheStoreSoldAndDropsTheRestAndAnEntryStaysUntilTheServerConfirms() throws Exception {
        KeyPair keys = keys();
        PaidStore store = paid(encoded(keys));
        // Left over: product 5 sold by the store, product 6 never got as far as the server.
        store.owned.add(purchaseData(5));
        store.signatures.add(sign(keys.getPrivate(), purchaseData(5)));
        // The entry for 5 matches the store's owned purchase, while 6 has no store details.
        PaymentManager.saveTransaction(true, new PaymentManager.Transaction(5, "1", "gem_100", 120, 120000000L, "JPY", 1));
        PaymentManager.saveTransaction(true, new PaymentManager.Transaction(6, null, null, null, null, null, 1));
        // Kept so that the test can see recovery clear it afterwards.
        server.keep("/v2/payment/product_transaction/6", "{}");
        assertFalse(call(BillingApi::runPrimaryRecovery).json().getBoolean("exist_uncompleted_transactions"));
        // Product 5 is confirmed with its receipt and consumed.
        assertEquals(purchaseData(5), new JSONObject(server.kept("/v2/payment/transaction/1")).getString("receipt"));
        assertEquals(List.of("token-5"), store.consumed);
        // Product 6's transaction is expected to be deleted on the server.
        assertNull(server.kept("/v2/payment/product_transaction/6"));
        assertFalse(BillingApi.hasTransaction("5") || BillingApi.hasTransaction("6"));

        Answer bought = toScreen(7);
        // Dropping the server's players makes the confirmation fail with an auth error.
        server.forgetPlayers();
        pay(7, Activity.RESULT_OK, keys.getPrivate());
        assertEquals("KNOWN_AUTH_ERROR", bought.await().code());
        // Without confirmation, the entry stays and token-7 is not consumed; only token-5 from the
        // recovery is listed.
        assertTrue(BillingApi.hasTransaction("7"));
        assertEquals(List.of("token-5"), store.consumed);
    }

    @Test
    public void boxGacha() throws Exception {
        login();
        // The box master and player box paths carry the lot product id.
        answers("/v1/payment/lot_products/7/box_master", cb -> BillingApi.getBoxMaster(7, 2, cb));
        answers("/v1/payment/lot_products/7/player_box", cb -> BillingApi.getPlayerBox(7, cb));
        assertTrue(call(cb -> BillingApi.upgradePlayerBox(7, cb)).success);
        // Upgrading sends an empty object.
        assertEquals("{}", server.kept("/v1/payment/lot_products/7/player_box/upgrade"));
    }

    @Test
    public void balancesBoughtQuantitiesAndPayments() throws Exception {
        login();
        // Currency ids are joined with commas in the path.
        answers("/v2/virtual_currency/balances/100,101", cb -> BillingApi.getBalances(new int[] {100, 101}, cb));
        answers("/v2/virtual_currency/balances_with_expired_at/100,101", cb -> BillingApi.getBalancesWithExpiredAt(new int[] {100, 101}, cb));
        answers("/v2/payment/products_bought_quantity_by_group/5,6", cb -> BillingApi.getProductsBoughtQuantityByGroup(new int[] {5, 6}, cb));
        answers("/v2/payment/bought_quantity/5", cb -> BillingApi.getBoughtQuantity(new int[] {5}, cb));
        // The cursor text does not appear in the path.
        answers("/v2/payment", cb -> BillingApi.getPayments("next page", cb));
        // An empty id array is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> BillingApi.getBalances(new int[0], cb)).code());
    }
}
