// Stand-in for Google Play services' sign-in client (Google sign-in is not rebuilt here). No
// sign-in service stands behind it: its sign-in intent names one that is not installed.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** The sign-in intent's action; a result for it comes only from a test. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    /** Nobody is signed in here, so there is nothing to revoke. */
    public Task<Void> revokeAccess() {
        return Task.forResult(null);
    }
}
