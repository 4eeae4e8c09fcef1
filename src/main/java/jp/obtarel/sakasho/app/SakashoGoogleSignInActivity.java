package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import unnamed.ErrorCode;
import unnamed.GoogleLinkage;
import unnamed.PlayerTokenApi;
import unnamed.ResponseSender;

/**
 * Signs in with Google for an ID token, then hands it on by the extra "mode": "link" links the
 * account (GoogleLinkage), "create" logs in with it (PlayerTokenApi). A sign-in that is cancelled
 * or fails reaches GoogleLinkage's callback as USER_CANCELED.
 */
public class SakashoGoogleSignInActivity extends Activity {
	private static final int REQUEST_SIGN_IN = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getIntent().getStringExtra("clientId"))
				.build();
		startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_SIGN_IN) {
			return;
		}
		try {
			String idToken = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class).getIdToken();
			if ("create".equals(getIntent().getStringExtra("mode"))) {
				PlayerTokenApi.requestGoogleLogin(GoogleLinkage.keepOtherPlayerDevices, idToken, GoogleLinkage.callback);
			} else {
				GoogleLinkage.linkGoogleWithIdToken(GoogleLinkage.overwritable, idToken, GoogleLinkage.callback);
			}
		} catch (ApiException e) {
			ResponseSender.respondWithError(GoogleLinkage.callback, ErrorCode.USER_CANCELED,
					"Google sign-in failed: " + e.getStatusCode());
		}
		finish();
	}
}
