/*
 * Runs two-step Facebook account flows against the server. A first call fetches a temporary token
 * and an authenticate URL, and a later call with a code hash completes either linking or player
 * creation. All flows share one private instance whose callback, temporaryToken, overwritable and
 * keepOtherPlayerDevices fields carry state between the two steps. So linkWithBrowser or
 * linkWithBrowserOverwritable must run before linkAfterOAuth, and createPlayerWithBrowser or
 * createPlayerWithBrowserKeepDevices before createPlayerAfterOAuth. Starting a new flow overwrites
 * what an earlier one stored. fetchFacebookLinkage reads the linkage as a cacheable request, and
 * the four starters and getFacebookLinkage first call remove on its cache group.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook account linkage.
 */
public final class FacebookLinkage {
  /**
   * Single eagerly created instance through which every static method reads and writes state, so
   * only one flow's callback and token exist at a time.
   */
  private static FacebookLinkage instance = new FacebookLinkage();

  /**
   * Set by the starter methods and read by the response handlers and the AfterOAuth methods.
   * clearTemporaryParams leaves it in place, and only clearCallback nulls it.
   */
  private ResponseCallback callback;
  private String temporaryToken;
  /**
   * Boxed flags that stay null until a starter sets them; clearTemporaryParams resets them to
   * false, not null.
   */
  private Boolean overwritable;
  private Boolean keepOtherPlayerDevices;

  private FacebookLinkage() {
  }

  /**
   * facebook連携用認証ページに遷移のための情報を取得しつつcallbackを保持.
   * 連携後はlinkAfterOAuthを呼び出すことで連携実行.
   */
  public static void linkWithBrowserOverwritable(boolean isOverwritable, ResponseCallback callback) {
    // Uses the same cache group as fetchFacebookLinkage.
    ResponseCache.instance.remove("facebookWithBrowser");

    // Stored before the request so that linkAfterOAuth can send it as is_overwritable. Both
    // linkage starters pass request_type 0, while the player-creation starters pass 1.
    instance.overwritable = isOverwritable;
    requestAuthenticateUrl(callback, 0);
  }

  /**
   * facebook連携を解除するAPI (method 3)
   */
  public static void getFacebookLinkage(ResponseCallback callback) {
    // Removes the cache group that fetchFacebookLinkage stores under, then sends with the caller's
    // callback wrapped directly, touching none of the held flow state.
    ResponseCache.instance.remove("facebookWithBrowser");

    StringBuilder sb = new StringBuilder()
            .append("/v2/facebook_linkage");
    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * facebook連携用認証ページに遷移のための情報を取得.
   * 連携後はcreatePlayerAfterOAuthを呼び出すことでプレイヤー生成実行.
   */
  public static void createPlayerWithBrowser(boolean keepOtherPlayerDevices, ResponseCallback callback) {
    ResponseCache.instance.remove("facebookWithBrowser");

    // Kept for createPlayerAfterOAuth, which sends it as keep_other_player_devices.
    instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
    requestAuthenticateUrl(callback, 1);
  }

  /**
   * authenticate_urlを取得してブラウザで開く.
   */
  private static void requestAuthenticateUrl(ResponseCallback callback, int requestType) {
    // Replaces any callback from an earlier flow. The handlers below read instance.callback at
    // response time, not this argument, so a later start also redirects this response.
    instance.callback = callback;

    StringBuilder sb = new StringBuilder()
        .append("/v2/facebook_linkage/authenticate_url")
        .append("?request_type=")
        .append(requestType);

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(new ResponseCallback() {
      @Override
      public void onSuccess(int responseCode, HttpHeader[] headers, byte[] body) {
        // On success the token is stored and the URL is opened with ACTION_VIEW. The held callback
        // is not called here; it gets its answer later from linkAfterOAuth or
        // createPlayerAfterOAuth.
        String jsonStr = ByteCodec.decode(body);
        try {
          JSONObject json = new JSONObject(jsonStr);
          instance.temporaryToken = JsonUtils.getStringOrNull(json, "temporary_token");
          String authUrl = JsonUtils.getStringOrNull(json, "authenticate_url");

          // ブラウザ起動
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
          SakashoSystem.getActivity().startActivity(intent);
        } catch (JSONException ex) {
          // A body that is not valid JSON is reported as INVALID_JSON and the token is reset, so a
          // following AfterOAuth call fails its token check.
          ResponseSender.respondWithError(
              instance.callback, ErrorCode.INVALID_JSON, null);
          instance.clearTemporaryParams();
        }
      }

      @Override
      public void onFailure(int httpStatus, String errId, byte[] body) {
        // With no held callback the failure is dropped, and the stored token and flags are left as
        // they were.
        if (instance.callback == null)
          return;

        instance.callback.onFailure(httpStatus, errId, body);
        instance.clearTemporaryParams();
      }

      @Override
      public int getResponseCode() {
        if (instance.callback == null) {
          return 0;
        }

        return instance.callback.getResponseCode();
      }
    }));
  }

  /**
   * createPlayerWithBrowserで開始されたアカウント作成を完遂させる
   */
  public static void createPlayerAfterOAuth(String codeHash) {
    /* [Arguments]temporary_token存在チェック */
    if (!instance.hasTemporaryParams()) {
      // A token exists only after a success handler has stored one. Calling this before the
      // browser step, after clearCallback or after an error reset ends here with
      // TEMPORARY_PARAMS_NOT_FOUND.
      ResponseSender.respondWithError(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
      instance.clearTemporaryParams();
      return;
    }

    /* Params */
    JSONObject json = new JSONObject();
    try {
      json.put("temporary_token", instance.temporaryToken);
      json.put("code_hash", codeHash);
      json.put("keep_other_player_devices", instance.keepOtherPlayerDevices);
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(instance.callback, ex.getMessage());
      return;
    }

    // The held callback goes to the login request, and the token is cleared right after sending
    // rather than when the response arrives, so a second call with the same code hash fails the
    // check.
    PlayerTokenApi.requestFacebookV2Login(json, instance.callback);
    instance.clearTemporaryParams();
  }

  /**
   * facebookへのアカウントの連携または連携更新を行う.<br>
   * linkWithBrowserと合わせて使用する
   */
  public static void linkAfterOAuth(String codeHash) {
    StringBuilder sb = new StringBuilder()
            .append("/v2/facebook_linkage");

    /* [Arguments]temporary_token存在チェック */
    if (!instance.hasTemporaryParams()) {
      // Same pending-flow check as in createPlayerAfterOAuth.
      ResponseSender.respondWithError(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
      instance.clearTemporaryParams();
      return;
    }

    /* Params */
    JSONObject json = new JSONObject();
    try {
      json.put("temporary_token", instance.temporaryToken);
      json.put("code_hash", codeHash);
      json.put("is_overwritable", instance.overwritable);
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(instance.callback, ex.getMessage());
      instance.clearTemporaryParams();
      return;
    }

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(new ResponseCallback() {

      @Override
      public void onSuccess(int responseCode, HttpHeader[] headers, byte[] body) {
        // Unlike createPlayerAfterOAuth, the token is cleared only after the response has been
        // passed on, and not at all when no callback is held.
        if (instance.callback == null)
          return;

        instance.callback.onSuccess(responseCode, headers, body);
        instance.clearTemporaryParams();
      }

      @Override
      public void onFailure(int httpStatus, String errId, byte[] body) {
        if (instance.callback == null)
          return;

        instance.callback.onFailure(httpStatus, errId, body);
        instance.clearTemporaryParams();
      }

      @Override
      public int getResponseCode() {
        if (instance.callback != null)
          return instance.callback.getResponseCode();

        return 0;
      }
    }));
  }

  /**
   * 一時パラメータと保持しているcallbackを破棄する.
   */
  public static void clearCallback() {
    // Afterwards every AfterOAuth call fails its check until a starter method runs again.
    instance.clearTemporaryParams();
    instance.callback = null;
  }

  /**
   * Both report methods answer the callback passed in, not the held one, with UNKNOWN_ERROR, and
   * leave the stored token and callback untouched.
   */
  public static void reportFacebookCancelled(ResponseCallback callback) {
    ResponseSender.respondWithError(callback, ErrorCode.UNKNOWN_ERROR, null);
  }

  public static void reportFacebookFailed(ResponseCallback callback) {
    ResponseSender.respondWithError(callback, ErrorCode.UNKNOWN_ERROR, null);
  }

  /* Temporary Params */

  private Boolean hasTemporaryParams() {
    // A flow counts as pending only when both the held callback and the token are non-null; the
    // flags are not checked.
    return callback != null
        && temporaryToken != null;
  }

  private void clearTemporaryParams() {
    temporaryToken = null;
    // Flags go to false rather than null, so request bodies built after a reset carry an explicit
    // false.
    overwritable = false;
    keepOtherPlayerDevices = false;
  }

  /**
   * facebook連携情報を取得する.
   */
  public static void fetchFacebookLinkage(ResponseCallback callback) {
    StringBuilder sb = new StringBuilder()
            .append("/v2/facebook_linkage");
    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 0;
    request.cacheable = true;
    // This group name is the one that the starter methods and getFacebookLinkage pass to
    // ResponseCache.instance.remove.
    request.cacheGroup = "facebookWithBrowser";
    request.send(new CookedResponseDelegate(new CommonResponseHandler(callback), true));
  }

  /**
   * 連携用の認証情報を取得しつつcallbackを保持.
   * linkAfterOAuthを呼び出すことで連携実行.
   */
  public static void linkWithBrowser(boolean isOverwritable, ResponseCallback callback) {
    ResponseCache.instance.remove("facebookWithBrowser");

    instance.overwritable = isOverwritable;
    requestAuthenticateUrlForLinkage(callback, 0);
  }

  /**
   * 連携用の認証情報を取得しつつcallbackを保持.
   * createPlayerAfterOAuthを呼び出すことでプレイヤー生成実行.
   */
  public static void createPlayerWithBrowserKeepDevices(boolean keepOtherPlayerDevices, ResponseCallback callback) {
    ResponseCache.instance.remove("facebookWithBrowser");

    instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
    requestAuthenticateUrlForLinkage(callback, 1);
  }

  /**
   * authenticate_urlの取得.
   * temporary_tokenは保持し、残りの内容をcallbackに返す.
   */
  private static void requestAuthenticateUrlForLinkage(ResponseCallback callback, int requestType) {
    // Works like requestAuthenticateUrl up to the response, with request_type choosing linkage (0)
    // or player creation (1), but opens no browser.
    instance.callback = callback;

    StringBuilder sb = new StringBuilder()
            .append("/v2/facebook_linkage/authenticate_url")
            .append("?request_type=")
            .append(requestType);

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(new ResponseCallback() {
      @Override
      public void onSuccess(int responseCode, HttpHeader[] headers, byte[] body) {
        String jsonStr = ByteCodec.decode(body);
        try {
          JSONObject json = new JSONObject(jsonStr);
          // The token is kept here and stripped before forwarding. For example,
          // {"temporary_token":"t","authenticate_url":"u"} reaches the callback as
          // {"authenticate_url":"u"}, while "t" waits in temporaryToken for the AfterOAuth call.
          instance.temporaryToken = JsonUtils.getStringOrNull(json, "temporary_token");
          json.remove("temporary_token");
          // With no held callback the token is still stored, but nobody is told.
          if (instance.callback != null)
            instance.callback.onSuccess(responseCode, headers, ByteCodec.encode(json.toString()));
        } catch (JSONException ex) {
          ResponseSender.respondWithError(
                  instance.callback, ErrorCode.INVALID_JSON, null);
          instance.clearTemporaryParams();
        }
      }

      @Override
      public void onFailure(int httpStatus, String errId, byte[] body) {
        if (instance.callback == null)
          return;

        instance.callback.onFailure(httpStatus, errId, body);
        instance.clearTemporaryParams();
      }

      @Override
      public int getResponseCode() {
        if (instance.callback == null) {
          return 0;
        }

        return instance.callback.getResponseCode();
      }
    }));
  }
}
