/*
 * Wraps push-notification server calls: reading the player's FCM tokens, registering a token with
 * or without time zone and locale, deleting a token, and sending a message to player IDs. The
 * methods that take input check it with ArgumentValidator. When a check throws, the callback gets
 * INVALID_ARGUMENT and nothing is sent. Otherwise each method builds the path and any JSON body
 * and hands the callback to a CookedResponseDelegate. The methods share no state.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCMを使ったプッシュ通知機能
 */
public final class FcmPushNotification {

  public static void getFcmTokens(ResponseCallback callback) {
    StringBuilder sb = new StringBuilder()
      .append("/v1/fcm_push_notification/@me/fcm_tokens");

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(callback));
  }

  public static void registerFcmToken(String fcmToken, ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(fcmToken);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    StringBuilder sb = new StringBuilder()
      .append("/v1/fcm_push_notification/fcm_token");

    JSONObject json = new JSONObject();
    try {
      json.put("fcm_token", fcmToken);
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(callback, "Can't make JSON.");
      return;
    }

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  public static void deleteFcmToken(String fcmToken, ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(fcmToken);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    StringBuilder sb = new StringBuilder()
      .append("/").append(EncodingUtils.urlEncode(fcmToken));
    String path = "/v1/fcm_push_notification/fcm_token" + sb.toString();

    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }

  public static void sendPushNotification(
    int[] recipients, String message, Integer timeToLive, String category, Integer badge, String sound, String mediaAttachment, String messageTitle, String collapseKey, String icon, String channelId, String extras,
    ResponseCallback callback
  ) {
    try {
      // Only recipients is validated here; message and the optional fields are not.
      ArgumentValidator.checkNonEmptyIntArray(recipients);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    StringBuilder sb = new StringBuilder()
      .append("/v1/fcm_push_notification");

    JSONObject json = new JSONObject();
    try {
      JSONArray array = new JSONArray();
      // Recipient IDs are copied in order, so [3, 7] is sent as "recipient_ids":[3,7].
      for (int i = 0; i < recipients.length; i++) {
        array.put(recipients[i]);
      }
      json.put("recipient_ids", array);
      json.put("message", message);

      // Optional fields follow one rule: boxed numbers are sent when non-null, and strings only
      // when non-null and non-empty. So a badge of 0 is sent, but a sound of "" is left out.
      if (timeToLive != null) {
        json.put("time_to_live", timeToLive);
      }

      if (category != null && 0 < category.length()) {
        json.put("category", category);
      }

      if (badge != null) {
        json.put("badge", badge);
      }

      if (sound != null && 0 < sound.length()) {
        json.put("sound", sound);
      }

      if (mediaAttachment != null && 0 < mediaAttachment.length()) {
        json.put("media_attachment", mediaAttachment);
      }

      if (messageTitle != null && 0 < messageTitle.length()) {
        json.put("message_title", messageTitle);
      }

      if (collapseKey != null && 0 < collapseKey.length()) {
        json.put("collapse_key", collapseKey);
      }

      if (icon != null && 0 < icon.length()) {
        json.put("icon", icon);
      }

      if (channelId != null && 0 < channelId.length()) {
        json.put("channel_id", channelId);
      }

      if (extras != null && 0 < extras.length()) {
        // extras must itself be JSON object text and is nested as an object, so {"k":1} becomes
        // "extras":{"k":1}. Text that does not parse lands in the catch and ends with "Can't make
        // JSON.".
        json.put("extras", new JSONObject(extras));
      }
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(callback, "Can't make JSON.");
      return;
    }

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  public static void registerFcmTokenWithTimeZone(String fcmToken, String timeZone, String locale, ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(fcmToken);
      ArgumentValidator.checkNonEmptyString(timeZone);
      ArgumentValidator.checkNonEmptyString(locale);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    // Accepts only four locale codes and 24 time-zone abbreviations, compared with case-sensitive
    // equals, so "jst" or "zh-TW" is rejected with INVALID_ARGUMENT. The empty branch means
    // accepted and lets the method continue.
    if (
      (locale.equals("ja") || locale.equals("en") || locale.equals("zh_TW") || locale.equals("ko")) &&
        (timeZone.equals("ADT") || timeZone.equals("AKDT") || timeZone.equals("AKST") || timeZone.equals("AST") || timeZone.equals("CDT") || timeZone.equals("CST") || timeZone.equals("ChST") || timeZone.equals("EDT") || timeZone.equals("EST") || timeZone.equals("HADT") || timeZone.equals("HAST") || timeZone.equals("HKT") || timeZone.equals("HST") || timeZone.equals("JST") || timeZone.equals("KST") || timeZone.equals("MDT") || timeZone.equals("MST") || timeZone.equals("NDT") || timeZone.equals("NST") || timeZone.equals("PDT") || timeZone.equals("PST") || timeZone.equals("SST") || timeZone.equals("UTC") || timeZone.equals("WAKT"))
    ) {

    } else {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    StringBuilder sb = new StringBuilder()
      .append("/v1/fcm_push_notification/fcm_token");

    JSONObject json = new JSONObject();
    try {
      // Same path and method as registerFcmToken, with time_zone and locale added to the body.
      json.put("fcm_token", fcmToken);
      json.put("time_zone", timeZone);
      json.put("locale", locale);
    } catch (JSONException ex) {
      ResponseSender.respondWithMessage(callback, "Can't make JSON.");
      return;
    }

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
}
