/*
 * Drives the Google Play payment flow end to end against a scripted store (TestStore) and the test
 * server. It checks what reaches the server, what the caller's Answer receives and what the store
 * still owns afterwards. Each test starts from a released PlatformPayment, a store selling only
 * gem100, and a logged-in player. Purchases go through start, which waits for the previous
 * purchase's recovery handler to clear. The test then plays Android's part by launching the
 * purchase activity from the intent the flow started, while waitFor keeps the main looper running
 * so that posted callbacks arrive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestStore;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import jp.obtarel.sakasho.app.SakashoIabPurchasingActivityV2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlatformPaymentTest extends ServerTestCase {
    private static final String BASE = "/v1/platform_payment/google";
    /** SHA-256 of "1", the first player's id. */
    private static final String PLAYER_1_HASH = "6b86b273ff34fce19d6b804eff5a3f5747ada4eaa22f1d49c01e52ddb7875b4b";

    @Before
    public void openStore() throws Exception {
        // Released before the store is reset, so a billing helper left by an earlier test does not
        // carry over.
        PlatformPayment.release();
        TestStore.reset();
        // 1200000000 micros is 1200 whole yen, the price the listing test expects.
        TestStore.sell("inapp", "gem100", "¥1,200", 1200000000L, "JPY");
        login();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before the deadline, so one that turns true on the last pass
        // still passes. Idling the paused main looper runs posted callbacks, and the short sleep
        // gives background threads time.
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Intent startedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each intent out once, and the array carries it out of the
        // lambda, which can only capture effectively final locals.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Android launches the purchase activity that the flow started; the test plays that part. */
    private static Activity launch(Intent started) {
        return Robolectric.buildActivity(SakashoIabPurchasingActivityV2.class, started).setup().get();
    }

    /** Starts a purchase once the one before has let go of the flow. */
    private Answer start(String sku) throws Exception {
        waitFor(() -> BillingRecoveryHandler.getInstance() == null);
        Answer answer = new Answer();
        PlatformPayment.executePurchase(sku, answer);
        return answer;
    }

    private Answer purchase(String sku) throws Exception {
        Answer answer = start(sku);
        // The answer is awaited only after launching the activity, which is where the purchase
        // completes here. Waiting for the activity to finish leaves no purchase screen open for
        // the next step.
        Activity purchasing = launch(startedActivity());
        answer.await();
        waitFor(purchasing::isFinishing);
        return answer;
    }

    @Test
    public void storeProductsGetStorePrices() throws Exception {
        // Three server products are listed, but the store sells no unsold SKU, so only gem100 and
        // gem_usd come back, in the server's order.
        server.keep(BASE + "/platform_products", "{\"next_cursor\":\"c2\",\"platform_products\":["
                + "{\"id\":1,\"platform_product_sku\":{\"platform_sku\":\"gem100\"}},"
                + "{\"id\":2,\"platform_product_sku\":{\"platform_sku\":\"unsold\"}},"
                + "{\"id\":3,\"platform_product_sku\":{\"platform_sku\":\"gem_usd\"}}]}");
        TestStore.sell("inapp", "gem_usd", "$1,001.99", 1001990000L, "USD");
        Answer answer = new Answer();
        PlatformPayment.execute("c1", answer);
        JSONObject body = answer.await().json();
        assertEquals("c2", body.getString("next_cursor"));
        JSONArray products = body.getJSONArray("platform_products");
        assertEquals(2, products.length());
        // Whole units: the cents of a dollar price are dropped.
        assertEquals(1001, products.getJSONObject(1).getInt("price"));
        JSONObject product = products.getJSONObject(0);
        assertEquals(1, product.getInt("id"));
        assertEquals(1200, product.getInt("price"));
        assertEquals("¥1,200", product.getString("formatted_price"));
        assertEquals("JPY", product.getString("currency_code"));
        assertEquals(1200000000L, product.getLong("price_amount_micros"));
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndAPaidOneGrantedThenConsumed() throws Exception {
        // No payment has been scripted since the reset, so the store reports a cancel and nothing
        // is posted to inventories.
        Answer unpaid = purchase("gem100");
        assertEquals("USER_CANCELED", unpaid.code());
        assertNull(server.kept(BASE + "/inventories"));

        TestStore.pay(0);
        Answer paid = purchase("gem100");
        assertTrue(paid.body, paid.success);
        assertFalse(paid.json().getBoolean("exist_uncompleted_transactions"));
        assertEquals("gem100", paid.json().getJSONArray("inventories").getJSONObject(0).getString("platform_sku"));
        // The receipt travels as a JSON string inside the posted body, and the signature is what
        // TestStore makes from the purchase token.
        JSONObject sent = new JSONObject(server.kept(BASE + "/inventories"));
        assertEquals("gem100", new JSONObject(sent.getString("receipt")).getString("productId"));
        assertEquals("signature-" + new JSONObject(sent.getString("receipt")).getString("purchaseToken"),
                sent.getString("signature"));
        assertEquals(1200000000L, sent.getLong("price_amount_micros"));
        // An empty owned list shows that gem100 was consumed after the server granted it.
        assertEquals(Collections.emptyList(), TestStore.ownedSkus());
        // The store's account id is PLAYER_1_HASH, the hashed player id, rather than the raw id.
        assertEquals(PLAYER_1_HASH, TestStore.accountId());
    }

    @Test
    public void onlyAPurchasedItemOfAKnownSkuIsGrantedAndOnlyOnePurchaseRunsAtATime() throws Exception {
        // A SKU the store doesn't sell fails at once, so the answer is awaited without any
        // activity being launched.
        assertEquals("PURCHASE_FAILED", start("unsold").await().code());

        TestStore.pay(4);
        // With pay(4) scripted, the activity runs but the purchase ends as PURCHASE_FAILED and
        // nothing is granted.
        Answer pending = purchase("gem100");
        assertEquals("PURCHASE_FAILED", pending.code());
        assertNull(server.kept(BASE + "/inventories"));

        TestStore.pay(0);
        Answer first = start("gem100");
        Intent started = startedActivity();
        Answer second = new Answer();
        // The first purchase's activity has been started but not yet launched, so this second
        // request is refused while the first is still open.
        PlatformPayment.executePurchase("gem100", second);
        assertEquals("PURCHASE_IN_PROGRESS", second.await().code());
        Activity purchasing = launch(started);
        // Launching the held intent lets the first purchase finish normally after the refusal.
        assertTrue(first.await().body, first.success);
        waitFor(purchasing::isFinishing);
    }

    @Test
    public void restoreGrantsOwnedPurchasesAndConsumesOnlyGrantedItems() throws Exception {
        Answer none = new Answer();
        PlatformPayment.restorePurchases(none);
        assertEquals(0, none.await().json().getJSONArray("recovered_inventories").length());
        assertFalse(none.json().getBoolean("exist_uncompleted_transactions"));

        TestStore.sell("inapp", "gem200", "¥250", 250000000L, "JPY");
        TestStore.sell("subs", "monthly", "¥500", 500000000L, "JPY");
        TestStore.own("inapp", new JSONObject().put("productId", "gem100").put("purchaseToken", "t1"));
        TestStore.own("inapp", new JSONObject().put("productId", "gem200").put("purchaseToken", "t2"));
        TestStore.own("subs", new JSONObject().put("productId", "monthly").put("purchaseToken", "t3").put("acknowledged", false));
        TestStore.own("inapp", new JSONObject().put("productId", "gem300").put("purchaseToken", "t4"));
        // Presetting t2 marks that purchase as already granted on the server.
        server.keep(BASE + "/inventories/t2", "{}");
        Answer restored = new Answer();
        PlatformPayment.restorePurchases(restored);
        JSONObject body = restored.await().json();
        assertEquals(2, body.getJSONArray("recovered_inventories").length());
        assertFalse(body.getBoolean("exist_uncompleted_transactions"));
        // gem100 granted and consumed, gem200 granted before and consumed, the subscription kept,
        // gem300 (unknown to the store) left alone.
        assertEquals(Arrays.asList("monthly", "gem300"), TestStore.ownedSkus());
        // Receipts are stored under their purchase token, so gem100's lands at t1.
        assertTrue(server.kept(BASE + "/inventories/t1").contains("gem100"));

        // A receipt that the server refuses stays owned for a later recovery.
        TestStore.own("inapp", new JSONObject().put("productId", "gem200"));
        // The owned gem200 carries no purchaseToken; the uncompleted-transactions flag turns true
        // and the item is not consumed.
        Answer refused = new Answer();
        PlatformPayment.restorePurchases(refused);
        assertTrue(refused.await().json().getBoolean("exist_uncompleted_transactions"));
        assertTrue(TestStore.ownedSkus().contains("gem200"));
    }

    @Test
    public void subscriptionStatusesAndContinuationBonus() throws Exception {
        Answer synced = new Answer();
        PlatformPayment.syncPurchases(synced);
        assertTrue(synced.await().body, synced.success);
        assertEquals("{}", server.kept(BASE + "/subscription_statuses"));

        Answer bonus = new Answer();
        PlatformPayment.getSubscriptionContinuationBonus(bonus);
        assertTrue(bonus.await().body, bonus.success);
        assertEquals("{}", server.kept(BASE + "/subscription_continuation_bonus"));
    }

    @Test
    public void paymentHistoriesAndPurchasedCount() throws Exception {
        server.keep("/v1/platform_payment/payment_histories", "{\"payment_histories\":[]}");
        Answer histories = new Answer();
        PlatformPayment.getPaymentHistories(2024, 5, histories);
        assertEquals(0, histories.await().json().getJSONArray("payment_histories").length());

        // The SKU is form-encoded into the path, so its space becomes '+'.
        server.keep("/v1/platform_payment/purchased_count/gem+100", "{\"count\":3}");
        Answer count = new Answer();
        PlatformPayment.getPurchasedCount("gem 100", count);
        assertEquals(3, count.await().json().getInt("count"));

        Answer empty = new Answer();
        // An empty SKU is refused before any request is made.
        PlatformPayment.getPurchasedCount("", empty);
        assertEquals("INVALID_ARGUMENT", empty.await().code());
    }

    @Test
    public void releaseEndsTheStoreConnection() throws Exception {
        Answer restored = new Answer();
        PlatformPayment.restorePurchases(restored);
        assertTrue(restored.await().body, restored.success);
        // billingHelper is private and static, so reflection reads it; the client is taken out
        // first because release clears the field.
        Field helper = PlatformPayment.class.getDeclaredField("billingHelper");
        helper.setAccessible(true);
        BillingClient client = ((BillingHelper) helper.get(null)).billingClient;
        // The restore opened the connection, so release has a ready client to end.
        assertTrue(client.isReady());
        PlatformPayment.release();
        assertFalse(client.isReady());
        assertNull(helper.get(null));
    }
}
