/*
 * Checks and requests one runtime permission for the current Unity activity. Below API level 23
 * every permission counts as held, so requestPermission does nothing there. From level 23 up it
 * asks only when hasPermission reports the permission missing.
 */
package jp.co.quavilix.xeapp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    // パーミッションのリクエスト
    public static void requestPermission(String permission) {
        Activity activity = UnityPlayer.currentActivity;
        if (!hasPermission(permission)) {
            // This check is reached only when hasPermission returned false, which already implies
            // API level 23 or higher.
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                // Request code 0; the user's answer arrives later in the activity's
                // onRequestPermissionsResult, so this method reports nothing back.
                activity.requestPermissions(new String[]{permission}, 0);
            }
        }
    }

    // パーミッションの有無のチェック
    public static boolean hasPermission(String permission) {
        // Androidのバージョンが6未満であれば常にtrue
        Activity activity = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // 渡されたパーミッションを既に保持しているからどうかチェック
        int grantResult = activity.getApplicationContext().checkCallingOrSelfPermission(permission);
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // 既に保持している
            return true;
        }
        return false;
    }
}
