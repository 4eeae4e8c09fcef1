/*
 * Tests of the client's core calls against the test server that ServerTestCase provides:
 * requesting and activating a player token, renewing a stale session, keeping tokens per game,
 * switching the logged-in player, logging out, turning failures into error codes, refusing plain
 * HTTP outside a debug build, the response cache and the JSON pair scanner. Each check hands an
 * Answer to an API call, reads it after await(), and compares the body, status or error code with
 * the static session state that SakashoRequest and SakashoSystem hold afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ClientCoreTest extends ServerTestCase {
    @Test
    public void startTheClient() throws Exception {
        // Before any token has been requested, the status reports is_created 0.
        Answer status = new Answer();
        PlayerTokenApi.fetchStatus(status);
        assertEquals(0, status.await().json().getInt("is_created"));

        // The first token request creates player 1, opens a session, records "game-1" as the
        // current server and stores the token under SAKASHO_TOKEN_KEY.
        Answer token = new Answer();
        PlayerTokenApi.requestPlayerToken(token);
        assertTrue(token.await().body, token.success);
        assertEquals(1, token.json().getInt("player_id"));
        assertEquals(1, SakashoRequest.getPlayerId());
        assertNotNull(SakashoRequest.getSessionId());
        assertEquals("game-1", SakashoSystem.getCurrentServerId());
        assertNotNull(SakashoSystem.getCurrentValue("SAKASHO_TOKEN_KEY"));

        // Activating the device once the token exists moves is_created from 0 to 2.
        Answer activated = new Answer();
        PlayerTokenApi.activateDevice(activated);
        assertTrue(activated.await().body, activated.success);
        assertEquals(2, activated.json().getInt("is_created"));
    }

    @Test
    public void aStaleSessionIsRenewedOnceAndASecondRefusalReachesTheCaller() throws Exception {
        login();
        String first = SakashoRequest.getSessionId();
        // Once the server refuses the current session, the client renews it and retries a single
        // time, so the call succeeds with a new session id.
        server.expireSessions();
        Answer renewed = new Answer();
        GameServerLinkage.getPlayerToken(renewed);
        assertTrue(renewed.await().body, renewed.success);
        assertNotEquals(first, SakashoRequest.getSessionId());

        // With the players forgotten, the renewal is refused as well, and that second refusal
        // reaches the caller as KNOWN_AUTH_ERROR rather than setting off another retry.
        server.forgetPlayers();
        Answer refused = new Answer();
        GameServerLinkage.getPlayerToken(refused);
        assertFalse(refused.await().success);
        assertEquals("KNOWN_AUTH_ERROR", refused.code());
    }

    @Test
    public void tokenAndDeviceNameAreKeptPerGame() throws Exception {
        // Nothing has been saved for game "g2", so user_token comes back as JSON null.
        Answer none = new Answer();
        PlayerTokenApi.fetchUserToken("g2", none);
        assertTrue(none.await().json().isNull("user_token"));

        PlayerTokenApi.saveUserToken("token-2", "g2");
        PlayerTokenApi.saveDeviceName("device-2", "g2");
        Answer token = new Answer();
        PlayerTokenApi.fetchUserToken("g2", token);
        assertEquals("token-2", token.await().json().getString("user_token"));
        Answer name = new Answer();
        PlayerTokenApi.fetchDeviceName("g2", name);
        assertEquals("device-2", name.await().json().getString("device_name"));

        // The pair moves aside to the backup keys; a later backup keeps the first one.
        assertTrue(PlayerTokenApi.hasBackup("g2"));
        // After the move the live key is empty and the backup key holds the token.
        assertNull(SakashoSystem.getValue("g2", "SAKASHO_TOKEN_KEY"));
        assertEquals("token-2", SakashoSystem.getValue("g2", "SAKASHO_TOKEN_KEY.backup"));
        // Saving "token-3" finds a backup already there, so "token-2" and "device-2" stay in it.
        PlayerTokenApi.saveUserToken("token-3", "g2");
        assertTrue(PlayerTokenApi.hasBackup("g2"));
        assertEquals("token-2", SakashoSystem.getValue("g2", "SAKASHO_TOKEN_KEY.backup"));
        assertEquals("device-2", SakashoSystem.getValue("g2", "sakasho_random_uuid.backup"));
    }

    @Test
    public void passphraseLoginAndDebugSwitchLogInAsThatPlayer() throws Exception {
        // Each login() makes a new player, so the second one leaves player 2 current.
        login();
        login();
        assertEquals(2, SakashoRequest.getPlayerId());
        Answer passphrase = new Answer();
        // A passphrase login for player 1 makes player 1 current again.
        PlayerTokenApi.requestPassphraseLogin(1, "words", false, passphrase);
        assertEquals(passphrase.body, 1, passphrase.await().json().getInt("player_id"));
        assertEquals(1, SakashoRequest.getPlayerId());

        Answer debug = new Answer();
        PlayerTokenApi.debugSwitchPlayer(2, debug);
        assertEquals(debug.body, 2, debug.await().json().getInt("player_id"));

        Answer unknown = new Answer();
        // An id the server doesn't know is refused with INVALID_PARAMETER, and player 2 from the
        // debug switch stays current.
        PlayerTokenApi.debugSwitchPlayer(99, unknown);
        assertFalse(unknown.await().success);
        assertEquals("INVALID_PARAMETER", unknown.code());
        assertEquals(2, SakashoRequest.getPlayerId());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();
        // logoutAll clears the session id and resets the player id to 0, so the status reads as
        // not created again.
        PlayerTokenApi.logoutAll();
        assertNull(SakashoRequest.getSessionId());
        assertEquals(0, SakashoRequest.getPlayerId());
        Answer status = new Answer();
        PlayerTokenApi.fetchStatus(status);
        assertEquals(0, status.await().json().getInt("is_created"));
    }

    @Test
    public void errorsReachTheCallerWithAnErrorCode() throws Exception {
        // The empty first argument is refused with INVALID_ARGUMENT before any request goes out.
        Answer local = new Answer();
        CrowLinkRequests.createCrowLinkage("", "gdkey", local);
        assertEquals("INVALID_ARGUMENT", local.await().code());

        Answer mapped = new Answer();
        // A 400 carrying BAD_REQUEST is renamed to INVALID_ARGUMENT, while the body's other keys
        // such as SAKASHO_X are kept.
        new CookedResponseDelegate(mapped).onFailure(400, null, ByteCodec.encode("{\"error_code\":\"BAD_REQUEST\",\"SAKASHO_X\":1}"));
        assertEquals("INVALID_ARGUMENT", mapped.await().code());
        assertEquals(1, mapped.json().getInt("SAKASHO_X"));

        Answer kept = new Answer();
        // A 404 error code that isn't renamed reaches the caller as it came, together with its
        // status and the rest of the body.
        new CookedResponseDelegate(kept).onFailure(404, null, ByteCodec.encode("{\"error_code\":\"RESOURCE_NOT_FOUND\",\"id\":3}"));
        assertEquals(404, kept.await().status);
        assertEquals("RESOURCE_NOT_FOUND", kept.code());
        assertEquals(3, kept.json().getInt("id"));

        Answer expired = new Answer();
        // No login happened in this test, so the player-token call fails with KNOWN_AUTH_ERROR.
        GameServerLinkage.getPlayerToken(expired);
        assertEquals("KNOWN_AUTH_ERROR", expired.await().code());

        // Once the server is stopped no response arrives: the failure has status 0 and
        // UNKNOWN_ERROR.
        server.stop();
        Answer transport = new Answer();
        PlayerTokenApi.fetchStatus(transport);
        assertEquals(0, transport.await().status);
        assertEquals("UNKNOWN_ERROR", transport.code());
    }

    @Test
    public void plainHttpIsRefusedOutsideADebugBuild() throws Exception {
        // Setting up again with false turns the debug build off, so the HTTP client registers only
        // the https scheme and the request to the plain-HTTP test server fails without a response.
        SakashoSystem.setup(activity, server.url(), server.url() + "/web", "game-1", "1.0", false, null);
        Answer refused = new Answer();
        PlayerTokenApi.fetchStatus(refused);
        assertEquals(0, refused.await().status);
        assertEquals("UNKNOWN_ERROR", refused.code());
    }

    @Test
    public void aCacheableRequestIsAnsweredFromTheCacheWhileMaxAgeHolds() throws Exception {
        login();
        // The first read goes to the server, and an answer fresh from the server doesn't get
        // SAKASHO_COMMON merged into it.
        server.keep("/v1/line_linkage", "{\"linked\":true}");
        server.keep("/v1/common_response.json", "{\"SAKASHO_COMMON\":7}");
        Answer fetched = new Answer();
        LineLinkage.getLineLinkage(fetched);
        assertTrue(fetched.await().json().getBoolean("linked"));
        assertFalse(fetched.json().has("SAKASHO_COMMON"));

        // The server now answers false, but the second read still gets true from the cache, with
        // the common response's SAKASHO_COMMON 7 merged in and the X-Sakasho-Cached-Response
        // header set.
        server.keep("/v1/line_linkage", "{\"linked\":false}");
        Answer cached = new Answer();
        LineLinkage.getLineLinkage(cached);
        JSONObject body = cached.await().json();
        assertTrue(body.getBoolean("linked"));
        assertEquals(7, body.getInt("SAKASHO_COMMON"));
        boolean marked = false;
        for (HttpHeader header : cached.headers) {
            marked |= header.name.equals("X-Sakasho-Cached-Response");
        }
        assertTrue(marked);

        // The cache's map keeps the newest entries up to its bound.
        LruMap<String, Integer> bounded = new LruMap<>(2);
        bounded.put("a", 1);
        bounded.put("b", 2);
        bounded.put("c", 3);
        assertEquals("[b, c]", bounded.keySet().toString());
    }

    @Test
    public void scannerReadsExponentsWithAndWithoutSign() {
        // The count sits in a one-element array so that the lambda can increment it.
        final int[] pairs = {0};
        // Four keys are reported: a, b, and c whose value is an array, plus d inside the object
        // nested in that array; exponents with and without a sign both parse.
        JsonPairScanner scanner = new JsonPairScanner(ByteCodec.encode("{\"a\":1e5,\"b\":2.5E-3,\"c\":[1,{\"d\":-0}]}"));
        assertTrue(scanner.parse((data, keyStart, keyEnd, valStart, valEnd, depth) -> pairs[0]++));
        assertEquals(4, pairs[0]);
        // "1e" has no exponent digits, so parse returns false.
        assertFalse(new JsonPairScanner(ByteCodec.encode("{\"a\":1e}")).parse(null));
    }
}
