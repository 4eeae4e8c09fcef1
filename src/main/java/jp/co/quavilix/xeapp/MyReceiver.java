/*
 * Receives broadcasts carrying a "referrer" extra and saves any non-empty value in the default
 * shared preferences. Every intent is then passed on to the Adjust referrer receiver, and
 * getReferrer later reads the saved value back through the current Unity activity.
 */
package jp.co.quavilix.xeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.unity3d.player.UnityPlayer;

public class MyReceiver extends BroadcastReceiver {
    private AdjustReferrerReceiver mAdjustReceiver = new AdjustReferrerReceiver();
    private static final String PREF_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A null or empty referrer leaves any earlier saved value in place.
        if (referrer != null && !referrer.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the value is stored before the intent is handed to
            // Adjust.
            prefs.edit().putString(PREF_KEY, referrer).commit();
        }
        // This runs whether or not a referrer was saved above.
        mAdjustReceiver.onReceive(context, intent);
    }

    public static String getReferrer() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // Returns an empty string until a referrer has been stored.
        return prefs.getString(PREF_KEY, "");
    }
}
