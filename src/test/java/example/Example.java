/*
 * Runs the plug-in end to end under Robolectric, in one fixed order that shares one game activity
 * and one local GameServer. The device-side helpers are called first, straight on the activity.
 * Then SakashoSystem.setup points the client at the server, and each server API runs through call.
 * Each call waits for its callback before the next starts, so the printed lines come out in call
 * order. The server is stopped as the last step.
 */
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
import jp.obtarel.sakasho.core.shimeharitsuru.SakashoNgWords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Consumer;

import standin.GameServer;
import unnamed.AnnouncementApi;
import unnamed.Answer;
import unnamed.BillingApi;
import unnamed.FacebookLinkageApi;
import unnamed.FcmPushNotification;
import unnamed.FriendApi;
import unnamed.GuildApi2;
import unnamed.MasterApi;
import unnamed.MultiplayApi;
import unnamed.PlatformPayment;
import unnamed.PlayerDebugTime;
import unnamed.PlayerTokenApi;
import unnamed.ResponseCallback;
import unnamed.SupportApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example run (README): Robolectric plays Android and this class plays the game's scripts.
 * It starts the game's activity as Android would, then calls the plug-in's entry points the way
 * the game does, printing each call and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The result is joined through string concatenation, so a null result prints as "null" rather
     * than failing.
     */
    static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /** Makes a call of the client and prints what its callback got. */
    static void call(String call, Consumer<ResponseCallback> request) throws InterruptedException {
        // The Answer is the ResponseCallback the request is given, and its success, status and
        // body fields are read after await returns.
        Answer answer = new Answer();
        request.accept(answer);
        answer.await();
        // For example, a success with status 200 and body {} prints "name -> 200 {}", and a
        // failure with status 404 prints "name -> failed 404 " followed by the body.
        show(call, (answer.success ? "" : "failed ") + answer.status + " " + answer.body);
    }

    /**
     * There is a single test method so that every step shares the activity, the server and any
     * static state left by the steps before it.
     */
    @Test
    public void run() throws Exception {
        // Robolectric's setup() takes the activity through create, start and resume before
        // isActive is printed.
        Activity game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
        show("OverrideUnityPlayerNativeActivity.isActive()", OverrideUnityPlayerNativeActivity.isActive());

        // Android delivers the install referrer to the receiver that the manifest declares.
        game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setComponent(new ComponentName(game, MyReceiver.class))
                .putExtra("referrer", "utm_source=example"));
        // sendBroadcast only queues the delivery on the main looper, and idle runs it, so the
        // receiver has been called before getReferrer reads the value.
        shadowOf(Looper.getMainLooper()).idle();
        show("MyReceiver.getReferrer()", MyReceiver.getReferrer());

        show("PermissionManager.hasPermission(CAMERA)", PermissionManager.hasPermission("android.permission.CAMERA"));
        PermissionManager.requestPermission("android.permission.CAMERA");
        // Robolectric records the permission request on the activity rather than showing a dialog,
        // and this prints what was recorded.
        show("PermissionManager.requestPermission(CAMERA) asked for",
                String.join(",", shadowOf(game).getLastRequestedPermission().requestedPermissions));

        show("PostSNS.postTweet(...)", PostSNS.postTweet("content://media/external/images/media/1", "Hello"));
        // The file is created inside the app's own files directory, so share2 is given the path of
        // an existing file there.
        File shot = new File(game.getFilesDir(), "shot.png");
        shot.createNewFile();
        show("PostSNS.share2(" + shot + ")", PostSNS.share2(shot.getPath(), "Hello", "Share"));
        // getNextStartedActivity takes the intent that the share started, or gives null if none
        // was started.
        show("  started", shadowOf(game).getNextStartedActivity());
        show("StorageSupport.getAvailableStorageSizeMB(filesDir)", StorageSupport.getAvailableStorageSizeMB(game.getFilesDir().getPath()));
        // sendPurchaseEvent returns nothing, so only the fact that the call came back is printed.
        FoxSupport.sendPurchaseEvent(120, "item1", 1.0);
        show("FoxSupport.sendPurchaseEvent(120, item1, 1.0)", "done");

        // The game's server: here the stand-in, on this machine.
        GameServer server = GameServer.start();
        // This must run before any of the API calls below, because it is the step that gives the
        // client the server's base URL and the "/web" URL.
        show("SakashoSystem.setup(game, " + server.url() + ", ...)",
                SakashoSystem.setup(game, server.url(), server.url() + "/web", "game-1", "1.0", true, null));
        call("PlayerTokenApi.fetchStatus", PlayerTokenApi::fetchStatus);
        call("PlayerTokenApi.requestPlayerToken", PlayerTokenApi::requestPlayerToken);
        call("PlayerTokenApi.fetchUserToken(game-1)", cb -> PlayerTokenApi.fetchUserToken("game-1", cb));
        call("PlayerTokenApi.activateDevice", PlayerTokenApi::activateDevice);
        // The get comes after the set, so its printed body can be compared with the limit of 50.
        call("FriendApi.setFriendLimit(50)", cb -> FriendApi.setFriendLimit(50, cb));
        call("FriendApi.getFriendLimit", FriendApi::getFriendLimit);
        call("AnnouncementApi.fetchAnnouncements(true, ja, null, null, 20, null)",
                cb -> AnnouncementApi.fetchAnnouncements(true, "ja", null, null, 20, null, cb));
        call("GuildApi2.createGuild(Knights, ...)", cb -> GuildApi2.createGuild("Knights", "We ride", 1, true, cb));
        // The post and the get use the same id 7, so the get shows what the server holds after the
        // post.
        call("MultiplayApi.postMultiplayData(7, hp=40)", cb -> MultiplayApi.postMultiplayData(7, "hp=40", cb));
        call("MultiplayApi.getMultiplayData(7)", cb -> MultiplayApi.getMultiplayData(7, cb));
        File dictionary = new File(game.getFilesDir(), "dic");
        // The dictionary directory is created before initialize is handed its path.
        dictionary.mkdir();
        call("SakashoNgWords.initialize(" + dictionary + ", null, {ng_words:[悪口], ng_tokens:[ばか]})", cb -> SakashoNgWords.initialize(
                dictionary.getPath(), null, "{\"ng_words\":[\"悪口\"],\"ng_tokens\":[\"ばか\"]}", cb));
        // The text contains the ng_token that was given to initialize just above.
        call("SakashoNgWords.validateText(お前は、ばか！)", cb -> SakashoNgWords.validateText("お前は、ばか！", cb));
        call("PlayerDebugTime.adjustDebugTime(60)", cb -> PlayerDebugTime.adjustDebugTime(60, cb));
        call("MasterApi.fetchSchedules(null)", cb -> MasterApi.fetchSchedules(null, cb));
        show("SupportApi.initDeviceParams(game)", SupportApi.initDeviceParams(game));
        call("SupportApi.getInformation", SupportApi::getInformation);
        // The balances are asked for one id, 100.
        call("BillingApi.getBalances([100])", cb -> BillingApi.getBalances(new int[] {100}, cb));
        call("FacebookLinkageApi.linkFacebook(access-token, false)",
                cb -> FacebookLinkageApi.linkFacebook("access-token", false, cb));
        call("FcmPushNotification.registerFcmTokenWithTimeZone(fcm-token, JST, ja)",
                cb -> FcmPushNotification.registerFcmTokenWithTimeZone("fcm-token", "JST", "ja", cb));
        // The store is the billing stand-in: it owns nothing, so there is nothing to recover.
        call("PlatformPayment.restorePurchases", PlatformPayment::restorePurchases);
        server.stop();
    }
}
