/*
 * Checks under Robolectric that a push broadcast turns into a notification only after the game
 * activity is paused. The same intent is broadcast once while the activity is resumed and once
 * after pause. The main looper is drained each time so the receiver has run before the count is
 * read. The one notification that appears is then checked for title, text, small icon, channel and
 * large icon.
 */
package jp.co.quavilix.xeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.obtarel.a12024374.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    @Test
    public void aPushIsShownOnlyWhileTheGameIsInTheBackground() {
        // setup() drives the activity to the resumed state, the foreground case in which the first
        // broadcast must produce nothing.
        ActivityController<OverrideUnityPlayerNativeActivity> game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup();
        Activity activity = game.get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("message_title", "Raid").putExtra("message", "The boss is up");
        // A fresh copy of the same intent is sent each time, so both broadcasts carry identical
        // extras and only the activity state differs.
        activity.sendBroadcast(new Intent(push));
        // Idling the main looper delivers the broadcast to its receiver before the count is read;
        // without it both counts could read 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // Pausing moves the activity to the background, so the identical broadcast must now yield
        // exactly one notification.
        game.pause();
        activity.sendBroadcast(new Intent(push));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is up", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertEquals("default", shown.getChannelId());
        // The channel must also be registered with the manager, not only named on the
        // notification.
        assertNotNull(manager.getNotificationChannel("default"));
        Bitmap large = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(activity)).getBitmap();
        // sameAs compares pixels, so the large icon must be exactly the decoded my_app_icon
        // resource, not just any bitmap.
        assertTrue(large.sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.my_app_icon)));
    }
}
