package jp.obtarel.sakasho.external.http;

import android.content.Context;

/**
 * loopj's cookie store kept in SharedPreferences, under the package this client expects.
 */
public class PersistentCookieStore extends com.loopj.android.http.PersistentCookieStore {

    public PersistentCookieStore(Context context) {
        super(context);
    }
}
