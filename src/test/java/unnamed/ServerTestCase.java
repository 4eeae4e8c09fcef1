/*
 * Base for Robolectric tests that run the client against a local GameServer. Before each test it
 * starts a fresh server on a free port, builds and sets up the game's host activity, points
 * SakashoSystem at that server (web pages under /web, game id game-1) and clears ResponseCache.
 * After each test it closes the server's listening socket. login() asks for a player token and
 * fails the test unless the request succeeds.
 */
package unnamed;

import android.app.Activity;

import jp.co.quavilix.xeapp.OverrideUnityPlayerNativeActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** The game's activity started, the stand-in server up, and the client set up against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected GameServer server;
    protected Activity activity;

    @Before
    public void startClient() throws Exception {
        server = GameServer.start();
        activity = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
        SakashoSystem.setup(activity, server.url(), server.url() + "/web", "game-1", "1.0", true, null);
        // Cleared after setup so that no answer cached during an earlier test, against an earlier
        // server, is reused.
        ResponseCache.instance.clear();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** A new player with an open session. */
    protected void login() throws Exception {
        Answer token = new Answer();
        PlayerTokenApi.requestPlayerToken(token);
        // The test fails with the answer's body as its message.
        if (!token.await().success) {
            throw new AssertionError(token.body);
        }
    }
}
