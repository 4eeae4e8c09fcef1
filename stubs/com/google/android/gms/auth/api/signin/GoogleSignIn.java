// Stand-in for Google Play services' Google sign-in (not rebuilt here). It signs nobody in: a
// result reads as cancelled unless it carries the extra ID_TOKEN, which only a test puts there.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Extra of a sign-in result that holds the ID token. */
    public static final String ID_TOKEN = "idToken";
    /** Google's status code for a sign-in that was cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(ID_TOKEN) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(ID_TOKEN)));
    }
}
