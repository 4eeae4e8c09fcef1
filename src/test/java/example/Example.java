package example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import jp.co.quavilix.xeapp.FoxSupport;
import jp.co.quavilix.xeapp.MyReceiver;
import jp.co.quavilix.xeapp.OverrideUnityPlayerNativeActivity;
import jp.co.quavilix.xeapp.PermissionManager;
import jp.co.quavilix.xeapp.PostSNS;
import jp.co.quavilix.xeapp.StorageSupport;
import jp.obtarel.sakasho.core.SakashoSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Consumer;

import standin.GameServer;
import unnamed.Answer;
import unnamed.PlatformPayment;
import unnamed.PlayerTokenApi;
import unnamed.ResponseCallback;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example run (README): Robolectric plays Android and this class plays the game's scripts.
 * It starts the game's activity as Android would, then calls the plug-in's entry points the way
 * the game does, printing each call and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** Makes a call of the client and prints what its callback got. */
    static void call(String call, Consumer<ResponseCallback> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        answer.await();
        show(call, (answer.success ? "" : "failed ") + answer.status + " " + answer.body);
    }

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
        show("OverrideUnityPlayerNativeActivity.isActive()", OverrideUnityPlayerNativeActivity.isActive());

        // Android delivers the install referrer to the receiver that the manifest declares.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setComponent(new ComponentName(game, MyReceiver.class))
                .putExtra("referrer", "utm_source=example"));
        shadowOf(Looper.getMainLooper()).idle();
        show("MyReceiver.getReferrer()", MyReceiver.getReferrer());

        show("PermissionManager.hasPermission(CAMERA)", PermissionManager.hasPermission("android.permission.CAMERA"));
        PermissionManager.requestPermission("android.permission.CAMERA");
        show("PermissionManager.requestPermission(CAMERA) asked for",
                String.join(",", shadowOf(game).getLastRequestedPermission().requestedPermissions));

        show("PostSNS.postTweet(...)", PostSNS.postTweet("content://media/external/images/media/1", "Hello"));
        File shot = new File(game.getFilesDir(), "shot.png");
        shot.createNewFile();
        show("PostSNS.share2(" + shot + ")", PostSNS.share2(shot.getPath(), "Hello", "Share"));
        show("  started", shadowOf(game).getNextStartedActivity());
        show("StorageSupport.getAvailableStorageSizeMB(filesDir)", StorageSupport.getAvailableStorageSizeMB(game.getFilesDir().getPath()));
        FoxSupport.sendPurchaseEvent(120, "item1", 1.0);
        show("FoxSupport.sendPurchaseEvent(120, item1, 1.0)", "done");

        // The game's server: here the stand-in, on this machine.
        GameServer server = GameServer.start();
        show("SakashoSystem.setup(game, " + server.url() + ", ...)",
                SakashoSystem.setup(game, server.url(), server.url() + "/web", "game-1", "1.0", true, null));
        call("PlayerTokenApi.fetchStatus", PlayerTokenApi::fetchStatus);
        call("PlayerTokenApi.requestPlayerToken", PlayerTokenApi::requestPlayerToken);
        call("PlayerTokenApi.fetchUserToken(game-1)", cb -> PlayerTokenApi.fetchUserToken("game-1", cb));
        call("PlayerTokenApi.activateDevice", PlayerTokenApi::activateDevice);
        // The store is the billing stand-in: it owns nothing, so there is nothing to recover.
        call("PlatformPayment.restorePurchases", PlatformPayment::restorePurchases);
        server.stop();
    }
}
