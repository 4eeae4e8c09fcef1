/*
 * Tests of the social-account flows against the test server: Facebook, LINE, Twitter and Google
 * linkage, game-server and Crow requests, and social logins. start() has the server hand out
 * authenticate URLs; a flow then either opens that page in a browser intent or hands it to the
 * game through the callback, after which the game's completion call sends the temporary tokens on.
 * Most checks read back what the server kept for a linkage path. The tests also cover a callback
 * cleared while its request runs, the codes for an unavailable provider and a missing Google
 * client id, and how changes drop the cached linkage reads.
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

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import jp.obtarel.sakasho.app.SakashoGoogleSignInActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

public class LinkageJobsTest extends ServerTestCase {
    /**
     * Every authenticate URL the server hands out is this page, and browserOpened expects it as
     * the intent's data.
     */
    private static final String PAGE = "https://auth.example/page";

    /** Logs in and has the server hand out authenticate URLs (a null temporary token when bare). */
    private void start(boolean bare) throws Exception {
        // The Facebook, LINE and Twitter linkage paths below all need a logged-in player.
        login();
        for (String provider : new String[] {"/v2/facebook", "/v1/line", "/v1/twitter"}) {
            // Only "/v1/twitter" ends in "r", so Twitter alone gets an oauth_token: its body
            // becomes {"temporary_token":"tmp","oauth_token":"oauth","authenticate_url":PAGE};
            // when bare, "tmp" is replaced by null.
            String tokens = "\"temporary_token\":" + (bare ? "null," : "\"tmp\",") + (provider.endsWith("r") ? "\"oauth_token\":\"oauth\"," : "");
            server.keep(provider + "_linkage/authenticate_url", "{" + tokens + "\"authenticate_url\":\"" + PAGE + "\"}");
        }
    }

    /** The browser page the client opened from the game's activity (answers come on the worker thread). */
    private void browserOpened() throws InterruptedException {
        // The browser check gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // Each pass idles the main looper so that work queued there can run, sleeps briefly to
        // give the worker time, and checks the deadline.
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            assertTrue("no browser", System.currentTimeMillis() < end);
        }
        // The page has to open as a VIEW intent on exactly PAGE.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PAGE, intent.getDataString());
    }

    /** A flow's stored callback answers more than once: each answer goes to the next Answer. */
    private static ResponseCallback each(Answer... answers) {
        // The count starts at 0, so the first answer goes to answers[0] and the second to
        // answers[1]; a third would run past the array and throw.
        return new ResponseCallback() {
            private int next;

            public void onSuccess(int status, HttpHeader[] headers, byte[] body) {
                answers[next++].onSuccess(status, headers, body);
            }

            public void onFailure(int status, String code, byte[] body) {
                answers[next++].onFailure(status, code, body);
            }

            public int getResponseCode() {
                return 0;
            }
        };
    }

    /**
     * Runs the request with a fresh Answer and returns that Answer once it has answered.
     */
    private static Answer call(Consumer<ResponseCallback> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        return answer.await();
    }

    /**
     * server.kept gives the last body sent to the path, or null once the linkage has been removed.
     */
    private JSONObject kept(String path) throws Exception {
        return new JSONObject(server.kept(path));
    }

    /**
     * A flow: its start opens the page in the browser, or hands the game the page without the
     * tokens (raw); the game then completes it. The completion's answer.
     */
    private Answer flow(boolean browser, Consumer<ResponseCallback> start, Runnable complete) throws Exception {
        // In browser mode the start gets done directly, because its only answer is the
        // completion's; in raw mode one callback answers twice, first with the page and then with
        // the completion.
        Answer page = new Answer();
        Answer done = new Answer();
        start.accept(browser ? done : each(page, done));
        if (browser) {
            browserOpened();
        } else {
            // The page handed to the game keeps authenticate_url, but its temporary_token and
            // oauth_token have been taken out.
            assertEquals(page.await().body, PAGE, page.json().getString("authenticate_url"));
            assertFalse(page.json().has("temporary_token") || page.json().has("oauth_token"));
        }
        // The completion runs only after the page has been seen, and the flow returns the
        // completion's answer.
        complete.run();
        return done.await();
    }

    @Test
    public void facebookLinksThroughTheBrowser() throws Exception {
        start(false);
        // The browser flow with overwrite allowed, completed with the code hash "hash".
        assertTrue(flow(true, cb -> FacebookLinkage.linkWithBrowserOverwritable(true, cb), () -> FacebookLinkage.linkAfterOAuth("hash")).success);
        // The server gets the temporary token from the authenticate answer, the code hash and the
        // overwrite flag.
        JSONObject sent = kept("/v2/facebook_linkage");
        assertEquals("tmp", sent.getString("temporary_token"));
        assertEquals("hash", sent.getString("code_hash"));
        assertTrue(sent.getBoolean("is_overwritable"));
        // A raw flow without overwrite replaces the kept body, so is_overwritable turns false.
        assertTrue(flow(false, cb -> FacebookLinkage.linkWithBrowser(false, cb), () -> FacebookLinkage.linkAfterOAuth("hash-2")).success);
        assertFalse(kept("/v2/facebook_linkage").getBoolean("is_overwritable"));

        // The fetch returns the kept body with the newest code hash, "hash-2".
        assertEquals("hash-2", call(FacebookLinkage::fetchFacebookLinkage).json().getString("code_hash"));
        // After this call the server holds nothing at the linkage path.
        assertTrue(call(FacebookLinkage::getFacebookLinkage).success);
        assertNull(server.kept("/v2/facebook_linkage"));
    }

    @Test
    public void facebookLinksWithAnSdkToken() throws Exception {
        login();
        // The SDK route posts to the v1 path and sends the token as access_token.
        assertTrue(call(cb -> FacebookLinkageApi.linkFacebook("access", true, cb)).success);
        assertEquals("access", kept("/v1/facebook_linkage").getString("access_token"));
        assertTrue(call(FacebookLinkageApi::getFacebookLinkage).json().getBoolean("is_overwritable"));
        assertTrue(call(FacebookLinkageApi::unlinkFacebook).success);
        assertNull(server.kept("/v1/facebook_linkage"));

        // login() made player 1, so the Facebook login creates player 2.
        Answer player = call(cb -> PlayerTokenApi.requestFacebookLogin("access", false, cb));
        assertEquals(player.body, 2, player.json().getInt("player_id"));
    }

    @Test
    public void lineLinksThroughItsPage() throws Exception {
        start(false);
        // The raw LINE flow with overwrite, then the browser create flow without it, which
        // replaces the kept body.
        assertTrue(flow(false, cb -> LineLinkage.linkWithLine(true, cb), LineLinkage::linkWithLineAfterOAuth).success);
        assertEquals("tmp", kept("/v1/line_linkage").getString("temporary_token"));
        assertTrue(kept("/v1/line_linkage").getBoolean("is_overwritable"));
        assertTrue(flow(true, cb -> LineLinkage.createPlayerWithLine(false, cb), LineLinkage::linkWithLineAfterOAuth).success);
        assertFalse(kept("/v1/line_linkage").getBoolean("is_overwritable"));

        // The read returns the kept body, which includes the temporary token.
        assertEquals("tmp", call(LineLinkage::getLineLinkage).json().getString("temporary_token"));
        assertTrue(call(LineLinkage::unlinkLine).success);
        assertNull(server.kept("/v1/line_linkage"));
    }

    @Test
    public void twitterLinksThroughItsPage() throws Exception {
        start(false);
        // Twitter's completion sends both temporary_token and oauth_token from the authenticate
        // answer.
        assertTrue(flow(true, cb -> TwitterLinkage.startTwitterLink(true, cb), TwitterLinkage::completeTwitterLink).success);
        JSONObject sent = kept("/v1/twitter_linkage");
        assertEquals("tmp", sent.getString("temporary_token"));
        assertEquals("oauth", sent.getString("oauth_token"));
        assertTrue(sent.getBoolean("is_overwritable"));
        assertTrue(flow(false, cb -> TwitterLinkage.startTwitterLinkRaw(false, cb), TwitterLinkage::completeTwitterLink).success);
        assertFalse(kept("/v1/twitter_linkage").getBoolean("is_overwritable"));

        // The fetch returns the kept body, oauth_token included.
        assertEquals("oauth", call(TwitterLinkage::fetchTwitterLinkage).json().getString("oauth_token"));
        assertTrue(call(TwitterLinkage::unlinkTwitter).success);
        assertNull(server.kept("/v1/twitter_linkage"));
    }

    /** The sign-in activity as GoogleLinkage starts it, handed Google's result (an ID token or none). */
    private void signIn(String mode, String idToken) {
        // GoogleLinkage has to start the sign-in activity with the client id and this mode.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SakashoGoogleSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("client-1", intent.getStringExtra("clientId"));
        assertEquals(mode, intent.getStringExtra("mode"));
        Activity signIn = Robolectric.buildActivity(SakashoGoogleSignInActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(signIn);
        // The sign-in activity starts Google's sign-in intent for a result; the test answers
        // RESULT_OK with the ID token, or RESULT_CANCELED with an empty intent when no token is
        // given.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.getAction());
        shadow.receiveResult(request, idToken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                idToken == null ? new Intent() : new Intent().putExtra(GoogleSignIn.ID_TOKEN, idToken));
        // Either result finishes the sign-in activity.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void googleLinksAndLogsInThroughTheSignInActivity() throws Exception {
        login();
        // With a client id set the sign-in activity opens; an empty id fails with
        // CLIENT_ID_NOT_SET instead.
        GoogleLinkage.clientId = "client-1";
        Answer linked = new Answer();
        GoogleLinkage.linkGoogle(true, linked);
        signIn("link", "id-1");
        assertTrue(linked.await().body, linked.success);
        // The ID token from sign-in is sent as id_token.
        assertEquals("id-1", kept("/v1/google_linkage").getString("id_token"));
        assertTrue(call(GoogleLinkage::getGoogleLinkage).json().getBoolean("is_overwritable"));
        assertTrue(call(cb -> GoogleLinkage.unlinkGoogle(true, cb)).success);
        assertNull(server.kept("/v1/google_linkage"));

        Answer cancelled = new Answer();
        GoogleLinkage.linkGoogle(false, cancelled);
        signIn("link", null);
        // A cancelled sign-in reaches the caller as USER_CANCELED, and nothing is posted to the
        // linkage path.
        assertEquals("USER_CANCELED", cancelled.await().code());
        assertNull(server.kept("/v1/google_linkage"));

        Answer created = new Answer();
        // This call starts sign-in in "create" mode, and the ID token makes new player 2.
        PlayerTokenApi.storeRequestFlag(false, created);
        signIn("create", "id-2");
        assertEquals(created.body, 2, created.await().json().getInt("player_id"));
    }

    @Test
    public void gameServerGivesAPlayerToken() throws Exception {
        login();
        assertTrue(call(GameServerLinkage::getPlayerToken).success);
        // The player-token request posts an empty JSON object.
        assertEquals("{}", server.kept("/v1/game_server_linkage/player_token"));
    }

    @Test
    public void crowAccountsLogInLinkAndSearch() throws Exception {
        // device_cd is built as manufacturer, a space, then model: "Acme X1".
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        login();
        // Registering the keys makes a new player, 2, after login()'s player 1.
        Answer player = call(cb -> CrowLinkRequests.registerPlayerKeys("ud", "gd", false, cb));
        assertEquals(player.body, 2, player.json().getInt("player_id"));

        assertTrue(call(cb -> CrowLinkRequests.createCrowLinkage("ud", "gd", cb)).success);
        JSONObject sent = kept("/v1/crow_linkage");
        assertEquals("gd", sent.getString("gdkey"));
        assertEquals("Android", sent.getString("device_type_cd"));
        assertEquals("Acme X1", sent.getString("device_cd"));

        // The search answer is whatever the server keeps for the path; keys with a space, "b c",
        // are sent as well.
        server.keep("/v1/crow_linkage/search", "{\"players\":[2]}");
        Answer found = call(cb -> CrowLinkRequests.searchCrowLinkage("ud", new String[] {"a", "b c"}, cb));
        assertEquals(2, found.json().getJSONArray("players").getInt(0));
    }

    /**
     * Runs a login flow and checks the id of the player it creates.
     */
    private void socialLogin(boolean browser, Consumer<ResponseCallback> start, Runnable complete, int player) throws Exception {
        Answer login = flow(browser, start, complete);
        assertEquals(login.body, player, login.json().getInt("player_id"));
    }

    @Test
    public void socialLoginsMakeNewPlayers() throws Exception {
        // login() made player 1, and each social login after it makes the next player, 2 to 7.
        start(false);
        // The first three run through the browser without overwrite; the device logins that follow
        // are raw, with overwrite.
        socialLogin(true, cb -> PlayerTokenApi.requestTwitterLinkageLogin(false, cb), TwitterLinkage::completeTwitterLogin, 2);
        socialLogin(true, cb -> PlayerTokenApi.requestLineLinkageLogin(false, cb), LineLinkage::createPlayerAfterOAuth, 3);
        socialLogin(true, cb -> PlayerTokenApi.requestFacebookLinkageLogin(false, cb),
                () -> FacebookLinkage.createPlayerAfterOAuth("hash"), 4);
        socialLogin(false, cb -> PlayerTokenApi.requestTwitterLinkageDeviceLogin(true, cb), TwitterLinkage::completeTwitterLogin, 5);
        socialLogin(false, cb -> PlayerTokenApi.requestLineLinkageDeviceLogin(true, cb), LineLinkage::createPlayerAfterOAuth, 6);
        socialLogin(false, cb -> PlayerTokenApi.requestFacebookLinkageDeviceLogin(true, cb),
                () -> FacebookLinkage.createPlayerAfterOAuth("hash"), 7);

        // Logins from tokens the game already holds skip the page and make players 8 and 9.
        JSONObject oauth = new JSONObject().put("temporary_token", "t").put("oauth_token", "o");
        assertEquals(8, call(cb -> PlayerTokenApi.requestTwitterLogin(oauth, cb)).json().getInt("player_id"));
        JSONObject token = new JSONObject().put("temporary_token", "t");
        assertEquals(9, call(cb -> PlayerTokenApi.requestLineLogin(token, cb)).json().getInt("player_id"));
    }

    @Test
    public void afterOAuthWithoutATemporaryTokenReportsMissingParams() throws Exception {
        // With a null temporary token, each completion fails with its provider's own code.
        start(true);
        assertEquals("TEMPORARY_PARAMS_NOT_FOUND",
                flow(false, cb -> FacebookLinkage.linkWithBrowser(true, cb), () -> FacebookLinkage.linkAfterOAuth("hash")).code());
        assertEquals("MISSING_TEMPORARY_PARAMS", flow(false, cb -> LineLinkage.linkWithLine(true, cb), LineLinkage::linkWithLineAfterOAuth).code());
        assertEquals("TEMPORARY_PARAMS_MISSING",
                flow(false, cb -> TwitterLinkage.startTwitterLinkRaw(true, cb), TwitterLinkage::completeTwitterLink).code());
        // None of the failed completions posted anything to its linkage path.
        for (String path : new String[] {"/v2/facebook_linkage", "/v1/line_linkage", "/v1/twitter_linkage"}) {
            assertNull(server.kept(path));
        }
    }

    /** The game acts while the client's worker is held, so the request's answer comes after it. */
    private static void whileHeld(Runnable act) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The worker task signals held and then blocks until release, so anything act queues for
        // the worker has to wait.
        SakashoSystem.runOnWorker(() -> {
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so an interrupt isn't swallowed.
                Thread.currentThread().interrupt();
            }
        });
        // act runs only once the worker is surely busy; releasing afterwards lets the queued
        // requests go on.
        held.await();
        act.run();
        release.countDown();
    }

    /** The game clears the flow's callback while its request runs: nobody hears, and the client goes on. */
    private void clearedInFlight(Consumer<ResponseCallback> start, Runnable complete, Runnable clear) throws Exception {
        Answer page = new Answer();
        Answer done = new Answer();
        // Without a completion the start's own request is in flight when clear runs; otherwise the
        // page is awaited first and the completion's request is the one in flight.
        if (complete == null) {
            whileHeld(() -> {
                start.accept(page);
                clear.run();
            });
        } else {
            start.accept(each(page, done));
            page.await();
            whileHeld(() -> {
                complete.run();
                clear.run();
            });
        }
        // A later call still succeeds, so the client went on; the cleared Answer's status is still
        // 0, so no answer reached it.
        assertTrue(call(TwitterLinkage::fetchTwitterLinkage).success);
        assertEquals(0, (complete == null ? page : done).status);
    }

    @Test
    public void aCallbackClearedWhileItsRequestRunsHearsNothing() throws Exception {
        start(false);
        // Completions first and one provider after another, so that no late answer meets the next flow's callback.
        clearedInFlight(cb -> FacebookLinkage.linkWithBrowser(false, cb), () -> FacebookLinkage.linkAfterOAuth("hash"),
                FacebookLinkage::clearCallback);
        clearedInFlight(cb -> LineLinkage.linkWithLine(false, cb), LineLinkage::linkWithLineAfterOAuth, LineLinkage::clearCallback);
        clearedInFlight(cb -> TwitterLinkage.startTwitterLinkRaw(false, cb), TwitterLinkage::completeTwitterLink,
                TwitterLinkage::clearCallback);
        // The start-only cases come after all three completion cases.
        clearedInFlight(cb -> FacebookLinkage.linkWithBrowser(false, cb), null, FacebookLinkage::clearCallback);
        clearedInFlight(cb -> LineLinkage.linkWithLine(false, cb), null, LineLinkage::clearCallback);
        clearedInFlight(cb -> TwitterLinkage.startTwitterLinkRaw(false, cb), null, TwitterLinkage::clearCallback);
    }

    @Test
    public void anUnavailableProviderIsReported() throws Exception {
        // Each report call fails with a fixed code, and the codes differ from provider to
        // provider.
        assertEquals("UNKNOWN_ERROR", call(FacebookLinkage::reportFacebookCancelled).code());
        assertEquals("UNKNOWN_ERROR", call(FacebookLinkage::reportFacebookFailed).code());
        assertEquals("UNSUPPORTED_OPERATION", call(LineLinkage::notifyLinkageFailed).code());
        assertEquals("UNSUPPORTED_OPERATION", call(LineLinkage::notifyLinkageFailedRetry).code());
        assertEquals("TWITTER_UNAVAILABLE", call(TwitterLinkage::notifyTwitterUnavailable).code());
        assertEquals("TWITTER_UNAVAILABLE", call(TwitterLinkage::notifyTwitterUnavailableAgain).code());
        assertEquals("NOT_SUPPORTED", call(PlayerTokenApi::reportMissingAuth).code());
        assertEquals("NOT_SUPPORTED", call(PlayerTokenApi::reportMissingAuthAlt).code());

        // An empty client id fails both the link and the create call with CLIENT_ID_NOT_SET, and
        // no sign-in activity is started.
        GoogleLinkage.clientId = "";
        assertEquals("CLIENT_ID_NOT_SET", call(cb -> GoogleLinkage.linkGoogle(true, cb)).code());
        assertEquals("CLIENT_ID_NOT_SET", call(cb -> PlayerTokenApi.storeRequestFlag(true, cb)).code());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static boolean cached(Consumer<ResponseCallback> read) throws Exception {
        // True when the answer carries the X-Sakasho-Cached-Response header.
        boolean cached = false;
        for (HttpHeader header : call(read).headers) {
            cached |= header.name.equals("X-Sakasho-Cached-Response");
        }
        return cached;
    }

    /** Each change drops the read's cached answer: the read after it goes to the server again. */
    @SafeVarargs
    private static void dropsTheCache(Consumer<ResponseCallback> read, Consumer<ResponseCallback>... changes) throws Exception {
        // Each pass reads from the server, then from the cache, then runs the change; the final
        // read proves the last change dropped the cache. With two changes the order is fresh,
        // cached, change, fresh, cached, change, fresh.
        for (Consumer<ResponseCallback> change : changes) {
            assertFalse(cached(read));
            assertTrue(cached(read));
            call(change);
        }
        assertFalse(cached(read));
    }

    @Test
    public void linkAndUnlinkDropTheCachedLinkage() throws Exception {
        start(false);
        // call() waits only for the first answer, so starting a raw flow is enough: by the time
        // its page arrives the cached linkage has already been dropped.
        dropsTheCache(LineLinkage::getLineLinkage, cb -> LineLinkage.linkWithLine(false, cb), LineLinkage::unlinkLine);
        dropsTheCache(TwitterLinkage::fetchTwitterLinkage, cb -> TwitterLinkage.startTwitterLinkRaw(false, cb),
                TwitterLinkage::unlinkTwitter);
        // Facebook's get call counts as a change here, matching the removal it makes in
        // facebookLinksThroughTheBrowser.
        dropsTheCache(FacebookLinkage::fetchFacebookLinkage, cb -> FacebookLinkage.linkWithBrowser(false, cb),
                FacebookLinkage::getFacebookLinkage, FacebookLinkageApi::unlinkFacebook);
    }
}
