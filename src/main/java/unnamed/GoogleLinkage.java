/*
 * Links, unlinks and reads a Google account linkage on the server. linkGoogle calls no server
 * itself: it stores the callback and overwritable flag in public static fields and opens
 * SakashoGoogleSignInActivity with the client ID and mode "link". linkGoogleWithIdToken instead
 * sends an ID token the caller already holds. clientId must be set before linkGoogle, which
 * checkClientId enforces.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import jp.obtarel.sakasho.app.SakashoGoogleSignInActivity;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google account linkage.
 */
public final class GoogleLinkage {
  /**
   * Must be assigned before linkGoogle; it is passed to the sign-in activity as the "clientId"
   * extra.
   */
  public static String clientId;
  /**
   * Shared static state written by linkGoogle, so a second linkGoogle replaces the first caller's
   * callback and flag.
   */
  public static ResponseCallback callback;
  public static boolean overwritable;
  public static boolean keepOtherPlayerDevices;

  /**
   * グーグルアカウントの連携解除をする。forceRevokeがtrueの場合、Google Sign In Clientのもつアクセス権限をrevokeする。
   */
  public static void unlinkGoogle(boolean forceRevoke, ResponseCallback callback) {
    StringBuilder sb = new StringBuilder();

    // The client is built from default sign-in options. The task returned by revokeAccess is not
    // awaited, so the unlink request below goes out whether or not revocation has finished.
    if (forceRevoke) {
      GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .build();
      GoogleSignInClient signInClient = GoogleSignIn.getClient(SakashoSystem.getActivity(), options);
      signInClient.revokeAccess();
    }
    sb.append("/v1/google_linkage");

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * グーグルアカウントの連携情報を取得をするAPI
   */
  public static void getGoogleLinkage(ResponseCallback callback) {
    StringBuilder sb = new StringBuilder()
        .append("/v1/google_linkage");
    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Googleアカウントの連携または連携更新を行う。
   */
  public static void linkGoogle(boolean overwritable, ResponseCallback callback) {
    if (checkClientId(callback)) {
      return;
    }
    GoogleLinkage.callback = callback;
    GoogleLinkage.overwritable = overwritable;
    startGoogleSignIn("link");
  }

  public static boolean checkClientId(ResponseCallback callback) {
    // Returns true when it has already reported the error, so callers stop on true; a null or
    // empty clientId gets CLIENT_ID_NOT_SET.
    if (clientId == null || clientId.isEmpty()) {
      ResponseSender.respondWithError(callback, ErrorCode.CLIENT_ID_NOT_SET, "You must set clientId first.");
      return true;
    }
    return false;
  }

  /**
   * IDトークンを指定してGoogleアカウントの連携を行う。
   */
  public static void linkGoogleWithIdToken(boolean overwritable, String idToken, ResponseCallback callback) {
    SakashoRequest request;

    StringBuilder sb = new StringBuilder()
        .append("/v1/google_linkage");

    JSONObject json = new JSONObject();
    // Uses neither clientId nor the static fields. The token and flag go straight into the request
    // body with the caller's callback.
    try {
      json.put("id_token", idToken);
      json.put("is_overwritable", overwritable);
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(callback, ex.getMessage());
      return;
    }

    request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  public static void startGoogleSignIn(String mode) {
    Activity activity = SakashoSystem.getActivity();
    // The explicit intent targets SakashoGoogleSignInActivity, carries clientId and mode, and is
    // started from the current Activity.
    Intent intent = new Intent(activity.getApplicationContext(), SakashoGoogleSignInActivity.class);
    intent.putExtra("clientId", clientId);
    intent.putExtra("mode", mode);
    activity.startActivity(intent);
  }
}
