/*
 * Tests the game activity and the plug-in helpers around it under Robolectric, each test starting
 * from a new activity that startGame has resumed. They check the activity's active flag through
 * the lifecycle, the kept install referrer, permission requests, and the share intents and chooser
 * intents. They also check MediaStore look-ups against a registered provider, file-provider URIs
 * and free storage from registered StatFs numbers. The tests read what Robolectric records
 * (started activities, permission requests, granted permissions) instead of driving a device.
 */
package jp.co.quavilix.xeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * The controller is kept so that a test can move the activity through later lifecycle steps,
     * as pause does below.
     */
    private ActivityController<OverrideUnityPlayerNativeActivity> controller;
    private Activity activity;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so every test begins with a resumed activity that
        // is the current one.
        controller = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void gameActivityIsCurrentAndActiveOnlyWhileResumed() {
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(OverrideUnityPlayerNativeActivity.isActive());
        controller.pause();
        assertFalse(OverrideUnityPlayerNativeActivity.isActive());
    }

    @Test
    public void referrerIsKeptAndAlwaysHandedToAdjust() {
        // Before any broadcast the referrer reads "", and an empty referrer extra leaves it at "".
        assertEquals("", MyReceiver.getReferrer());
        Intent empty = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "");
        new MyReceiver().onReceive(activity, empty);
        assertEquals("", MyReceiver.getReferrer());

        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");
        new MyReceiver().onReceive(activity, intent);
        assertEquals("utm_source=test", MyReceiver.getReferrer());
        // Adjust's receiver keeps what it was handed in its own preferences.
        String adjust = activity.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getAll().toString();
        // Passing the whole preferences dump as the assertion message prints it if the value is
        // not there.
        assertTrue(adjust, adjust.contains("utm_source=test"));
    }

    @Test
    public void permissionIsAskedOnlyWhenNotHeld() {
        // Robolectric grants no permissions unless told to, so CAMERA is not held, the request is
        // recorded, and its request code is 0.
        assertFalse(PermissionManager.hasPermission(Manifest.permission.CAMERA));
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO));
        PermissionManager.requestPermission(Manifest.permission.RECORD_AUDIO);
        // Asking for a permission that is already held records no new request, so the last
        // recorded request is still the CAMERA one, the same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Registers an activity named package + ".Share" that resolves an ACTION_SEND intent of type
     * text/plain, so the package manager reports that package as installed.
     */
    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void tweetAndLineStartAChooserOnlyWhenTheAppIsInstalled() {
        // With nothing installed both calls return false and start nothing.
        assertFalse(PostSNS.postTweet("content://media/external/images/media/1", "hello"));
        assertFalse(PostSNS.postLINE("", "hello"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        install("com.twitter.android");
        install("jp.naver.line.android");
        assertTrue(PostSNS.postTweet("content://media/external/images/media/1", "hello"));
        ShadowActivity.IntentForResult tweet = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostSNS.REQUEST_TWITTER, tweet.requestCode);
        // The started intent is a chooser, and the intent it offers is carried in its EXTRA_INTENT
        // extra.
        Intent target = tweet.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", target.getPackage());
        assertEquals("hello", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://media/external/images/media/1"), target.getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(PostSNS.postLINE("", "hello #1"));
        ShadowActivity.IntentForResult line = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PostSNS.REQUEST_LINE, line.requestCode);
        Intent lineTarget = line.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", lineTarget.getPackage());
        // The text is URL-encoded into the path: "hello #1" becomes hello%20%231, with the space
        // as %20 and # as %23.
        assertEquals(Uri.parse("line://msg/text/hello%20%231"), lineTarget.getData());

        List<Intent> image = SnsUtils.createLineAppIntents(activity, "hello", "/sdcard/a.png");
        assertEquals(Uri.parse("line://msg/image//sdcard/a.png"), image.get(0).getData());
        // A null image path still gives one intent.
        assertEquals(1, SnsUtils.createTwitterAppIntents(activity, "m", null).size());
    }

    /** A MediaStore with one image row, for the look-ups by file path. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the first selection argument is read, so args must hold at least one value. The
         * path "/sdcard/shot.png" gets the single _ID row 42, and any other path gets an empty
         * cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            if ("/sdcard/shot.png".equals(args[0])) {
                cursor.addRow(new Object[]{42L});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void imageUriLookUpsFindTheRowOrGiveNull() {
        // Before the provider is registered, the look-up finds no row and gives null.
        assertNull(SnsUtils.createExternalImageUri(activity, "/sdcard/shot.png"));
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        // The found _ID is appended to the content URI, for example EXTERNAL_CONTENT_URI + "/42";
        // the internal look-up does the same with INTERNAL_CONTENT_URI.
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/42"), SnsUtils.createExternalImageUri(activity, "/sdcard/shot.png"));
        assertEquals(Uri.parse(MediaStore.Images.Media.INTERNAL_CONTENT_URI + "/42"), SnsUtils.createInternalImageUri(activity, "/sdcard/shot.png"));
        assertNull(SnsUtils.createExternalImageUri(activity, "/sdcard/none.png"));
    }

    @Test
    public void shareGoesThroughTheFileProvider() throws Exception {
        File image = new File(activity.getFilesDir(), "shot.jpg");
        image.createNewFile();
        assertTrue(PostSNS.share(image.getPath(), "text", "title"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream URI is built from the file-provider authority, the "files" path segment and
        // the file's name.
        assertEquals(Uri.parse("content://com.obtarel.a12024374.fileprovider/files/shot.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        File cached = new File(activity.getCacheDir(), "shot.png");
        // The cache file is never created here, and a null text is passed, and share2 still
        // returns true.
        assertTrue(PostSNS.share2(cached.getPath(), null, "title"));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The MIME type follows the file's extension: .jpg gives image/jpeg and .png gives
        // image/png.
        assertEquals("image/png", send.getType());

        assertFalse(PostSNS.share("", "text", "title"));
        assertFalse(PostSNS.share2("/outside/shot.png", "text", "title"));
        // Neither failing call, with an empty path or a path outside the app's directories,
        // started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void freeStorageIsInMegabytes() {
        // The three numbers are the total, free and available block counts. The expected 3906
        // matches the available count of 1,000,000, whereas the free count of 1,500,000 would have
        // given 5859.
        ShadowStatFs.registerStats("/data", 2000000, 1500000, 1000000);
        // Robolectric's blocks are 4096 bytes: 1,000,000 × 4096 / 2^20 = 3906.
        assertEquals(3906, StorageSupport.getAvailableStorageSizeMB("/data"));
    }
}
