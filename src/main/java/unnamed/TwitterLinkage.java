/*
 * Runs Twitter account linking and Twitter login as two-step flows that share one singleton. A
 * start call stores the callback and a flag, requests an authentication URL and saves the
 * oauth_token and temporary_token from the reply. The matching complete call later sends those
 * tokens back: to "/v1/twitter_linkage" for linking, or through PlayerTokenApi.requestTwitterLogin
 * for login. A complete call fails with TEMPORARY_PARAMS_MISSING unless a start call has stored a
 * callback and both tokens. The Raw variants pass the URL reply to the callback instead of opening
 * a browser.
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

public final class TwitterLinkage
{
  /**
   * Holds the flow state that every flow method reads or writes, so starting a new flow overwrites
   * the state of one still in progress.
   */
  private static TwitterLinkage instance = new TwitterLinkage();
  private ResponseCallback callback;
  private String oauthToken;
  private String temporaryToken;
  private Boolean overwritable;
  private Boolean keepOtherPlayerDevices;
  
  private TwitterLinkage()
  {
  }
  
  public static void startTwitterLink(boolean overwritable, ResponseCallback callback)
  {
    // Drops responses cached under the "twitter" group, the group fetchTwitterLinkage puts its
    // request in, before the link state changes.
    ResponseCache.instance.remove("twitter");
    instance.overwritable = overwritable;
    // Link flows request the URL with request_type 0 and login flows with 1.
    fetchAuthUrl(callback, 0);
  }
  
  public static void unlinkTwitter(ResponseCallback callback)
  {
    ResponseCache.instance.remove("twitter");
    String path = "/v1/twitter_linkage";
    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }
  
  public static void completeTwitterLogin()
  {
    // Without a stored callback and both tokens, TEMPORARY_PARAMS_MISSING goes to the stored
    // callback and the partial state is reset.
    if (!instance.hasTemporaryParams())
    {
      ResponseSender.respondWithError(instance.callback, ErrorCode.TEMPORARY_PARAMS_MISSING, null);
      instance.clearTemporaryParams();
      return;
    }
    JSONObject json = new JSONObject();
    try
    {
      json.put("temporary_token", instance.temporaryToken);
      json.put("oauth_token", instance.oauthToken);
      json.put("keep_other_player_devices", instance.keepOtherPlayerDevices);
    }
    catch (JSONException e)
    {
      ResponseSender.respondWithMessage(instance.callback, e.getMessage());
      return;
    }
    // The params are cleared as soon as the login request is handed off, so a second
    // completeTwitterLogin fails with TEMPORARY_PARAMS_MISSING.
    PlayerTokenApi.requestTwitterLogin(json, instance.callback);
    instance.clearTemporaryParams();
  }
  
  public static void completeTwitterLink()
  {
    String path = "/v1/twitter_linkage";
    if(!instance.hasTemporaryParams()) {
      ResponseSender.respondWithError(instance.callback, ErrorCode.TEMPORARY_PARAMS_MISSING, null);
      instance.clearTemporaryParams();
    } else {
      JSONObject json = new JSONObject();
      try
      {
        json.put("temporary_token", instance.temporaryToken);
        json.put("oauth_token", instance.oauthToken);
        json.put("is_overwritable", instance.overwritable);
      } catch (JSONException e) {
        ResponseSender.respondWithMessage(instance.callback, e.getMessage());
        instance.clearTemporaryParams();
        return;
      }
      SakashoRequest request = new SakashoRequest();
      request.path = path;
      request.method = 1;
      request.body = new CookedRequestBody(json.toString());
      // The wrapper forwards the result to the stored callback and only then clears the tokens. If
      // no callback is stored, nothing is forwarded, the params are kept and getResponseCode
      // returns 0.
      request.send(new CookedResponseDelegate(new ResponseCallback() {
        public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] bytes) {
          if(TwitterLinkage.instance.callback != null) {
            TwitterLinkage.instance.callback.onSuccess(statusCode, headers, bytes);
            TwitterLinkage.instance.clearTemporaryParams();
          }
        }

        public final void onFailure(int statusCode, String errorCode, byte[] bytes) {
          if(TwitterLinkage.instance.callback != null) {
            TwitterLinkage.instance.callback.onFailure(statusCode, errorCode, bytes);
            TwitterLinkage.instance.clearTemporaryParams();
          }
        }

        public final int getResponseCode() {
          if(TwitterLinkage.instance.callback != null) {
            return TwitterLinkage.instance.callback.getResponseCode();
          } else {
            return 0;
          }
        }
      }));
    }
  }
  
  /**
   * Unlike clearTemporaryParams, this also drops the callback, so any complete call fails its
   * hasTemporaryParams check until a new start call.
   */
  public static void clearCallback()
  {
    instance.clearTemporaryParams();
    instance.callback = null;
  }

  public static void startTwitterLogin(boolean keepOtherPlayerDevices, ResponseCallback callback)
  {
    instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
    fetchAuthUrl(callback, 1);
  }
  
  /**
   * Stores the callback before the request, so both the handler below and the later complete call
   * use it. On success it saves the tokens and opens authenticate_url without calling the
   * callback. A reply that is not valid JSON gives INVALID_RESPONSE and clears the params.
   */
  private static void fetchAuthUrl(ResponseCallback callback, int request_type)
  {
    instance.callback = callback;
    SakashoRequest request = new SakashoRequest();
    request.path = "/v1/twitter_linkage/authenticate_url?request_type=" + request_type;
    request.method = 0;
    request.send(new CookedResponseDelegate(new ResponseCallback() {
      public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] bytes) {
        String jsonString = ByteCodec.decode(bytes);
        try {
          JSONObject json = new JSONObject(jsonString);
          instance.oauthToken = JsonUtils.getStringOrNull(json, "oauth_token");
          instance.temporaryToken = JsonUtils.getStringOrNull(json, "temporary_token");
          // Opens the authentication page in the browser
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(JsonUtils.getStringOrNull(json, "authenticate_url")));
          SakashoSystem.getActivity().startActivity(intent);
        } catch (JSONException e) {
          ResponseSender.respondWithError(instance.callback, ErrorCode.INVALID_RESPONSE, null);
          instance.clearTemporaryParams();
        }
      }
      public final void onFailure(int statusCode, String errorCode, byte[] bytes) {
        if(instance.callback != null)  {
          instance.callback.onFailure(statusCode, errorCode, bytes);
          instance.clearTemporaryParams();
        }
      }
      public final int getResponseCode() {
        if(instance.callback != null)  {
          return instance.callback.getResponseCode();
        } else {
          return 0;
        }
      }
    }));
  }
  
  private Boolean hasTemporaryParams()
  {
    return (callback != null) && (oauthToken != null) && (temporaryToken != null);
  }
  
  /**
   * Does not touch callback, and the two flags become false rather than null.
   */
  private void clearTemporaryParams()
  {
    oauthToken = null;
    temporaryToken = null;
    overwritable = false;
    keepOtherPlayerDevices = false;
  }

  /**
   * Reads the current link state with a cacheable request in group "twitter" and passes the
   * response through CommonResponseHandler.
   */
  public static void fetchTwitterLinkage(ResponseCallback callback)
  {
    String path = "/v1/twitter_linkage";
    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.method = 0;
    request.cacheable = true;
    request.cacheGroup = "twitter";
    request.send(new CookedResponseDelegate(new CommonResponseHandler(callback), true));
  }

  public static void startTwitterLinkRaw(boolean overwritable, ResponseCallback callback)
  {
    ResponseCache.instance.remove("twitter");
    instance.overwritable = overwritable;
    fetchAuthUrlRaw(callback, 0);
  }
  
  public static void startTwitterLoginRaw(boolean keepOtherPlayerDevices, ResponseCallback callback)
  {
    ResponseCache.instance.remove("twitter");
    instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
    fetchAuthUrlRaw(callback, 1);
  }

  /**
   * Same request as fetchAuthUrl, but on success it passes the reply on to the callback instead of
   * opening a browser.
   */
  private static void fetchAuthUrlRaw(ResponseCallback callback, int request_type)
  {
    instance.callback = callback;
    SakashoRequest request = new SakashoRequest();
    request.path = "/v1/twitter_linkage/authenticate_url?request_type=" + request_type;
    request.method = 0;
    request.send(new CookedResponseDelegate(new ResponseCallback() {
      public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] bytes) {
        String jsonString = ByteCodec.decode(bytes);
        try {
          JSONObject json = new JSONObject(jsonString);
          instance.oauthToken = JsonUtils.getStringOrNull(json, "oauth_token");
          instance.temporaryToken = JsonUtils.getStringOrNull(json, "temporary_token");
          // The tokens are kept here and not passed on to the caller
          json.remove("oauth_token");
          json.remove("temporary_token");
          // With no stored callback the reply is dropped, while the tokens stay stored.
          if(instance.callback != null)
            instance.callback.onSuccess(statusCode, headers, ByteCodec.encode(json.toString()));
        } catch (JSONException e) {
          ResponseSender.respondWithError(instance.callback, ErrorCode.INVALID_RESPONSE, null);
          instance.clearTemporaryParams();
        }
      }
      public final void onFailure(int statusCode, String errorCode, byte[] bytes) {
        if(instance.callback != null) {
          instance.callback.onFailure(statusCode, errorCode, bytes);
          instance.clearTemporaryParams();
        }
      }
      public final int getResponseCode() {
        if(instance.callback != null) {
          return instance.callback.getResponseCode();
        } else {
          return 0;
        }
      }
    }));
  }

  /**
   * Reports TWITTER_UNAVAILABLE to the given callback with no request and no change to the shared
   * state; notifyTwitterUnavailableAgain does the same.
   */
  public static void notifyTwitterUnavailable(ResponseCallback callback)
  {
    ResponseSender.respondWithError(callback, ErrorCode.TWITTER_UNAVAILABLE, null);
  }

  public static void notifyTwitterUnavailableAgain(ResponseCallback callback)
  {
    ResponseSender.respondWithError(callback, ErrorCode.TWITTER_UNAVAILABLE, null);
  }
}
