/*
 * Sends inquiry requests under "/v1/inquiry": list and detail reads, flag updates, posting a new
 * inquiry and a reply count query. Both flag methods hand off to sendInquiryFlag, which builds the
 * body; setInquiryFlag admits only 0 or 1, while setInquiryFlagToTwo always sends 2. Unlike the
 * guild request classes, a JSON build failure here throws a RuntimeException instead of reporting
 * through the callback. The three read methods leave request.method unassigned.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryApi {
  private static final String TAG = "el";

  /**
   * The private constructor keeps the class from being instantiated, so it is used only through
   * its static methods.
   */
  private InquiryApi() {}

  /** Retrieves your inquiry list */
  public static void getInquiries(int page, final int ipp,
                                  final ResponseCallback callback) {
    SakashoRequest request = new SakashoRequest();
    // page and ipp are not checked. For example, page 1 and ipp 10 give
    // "/v1/inquiry?page=1&ipp=10".
    request.path = "/v1/inquiry" + "?page=" + page + "&ipp=" + ipp;
    request.send(new CookedResponseDelegate(callback));
  }

  /** Retrieves a detail of inquiry */
  public static void getInquiry(int inquiryId, final ResponseCallback callback) {
    // inquiryId 8 gives "/v1/inquiry/8"; method keeps whatever value SakashoRequest starts with.
    SakashoRequest request = new SakashoRequest();
    request.path = "/v1/inquiry" + '/' + inquiryId;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Update flag of your inquiry.
   * You can't set flag to 2 with this API.
   * Responds with an invalid-argument error if flag is not 0 or 1.
   */
  public static void setInquiryFlag(int inquiryId, int flag,
                                    final ResponseCallback callback) {
    if (flag != 0 && flag != 1) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    sendInquiryFlag(inquiryId, flag, callback);
  }

  /** Update flag to 2 */
  public static void setInquiryFlagToTwo(int inquiryId,
                                         final ResponseCallback callback) {
    // Skips the 0-or-1 check in setInquiryFlag, so among these methods it is the only way to send
    // flag 2.
    sendInquiryFlag(inquiryId, 2, callback);
  }

  /** Sends the flag update for an inquiry. */
  private static void sendInquiryFlag(int inquiryId, int flag,
                                      final ResponseCallback callback) {
    StringBuilder url = new StringBuilder();
    url.append("/v1/inquiry")
       .append('/')
       .append(inquiryId);

    JSONObject json = new JSONObject();
    try {
      json.put("flag", flag);
    } catch (JSONException e) {
      // A JSONException escapes as an unchecked RuntimeException, so the callback is not called on
      // this path.
      throw new RuntimeException("System error", e);
    }

    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Post an inquiry.<br>
   * The uid is sent only when it is not null.
   */
  public static void postInquiry(String subject, String body, Integer uid,
                                 final ResponseCallback callback) {
    // Only null is rejected; an empty subject or body passes through to the body.
    if (subject == null || body == null) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    JSONObject json = new JSONObject();
    try {
      if (uid != null) {
        // intValue unboxes only after the null check just above, so a null uid cannot reach it.
        json.put("uid", uid.intValue());
      }
      json.put("subject", subject);
      json.put("body", body);
    } catch (JSONException e) {
      throw new RuntimeException("System error", e);
    }

    SakashoRequest request = new SakashoRequest();
    request.path = "/v1/inquiry";
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }

  public static void getInquiryReplyCount(String searchQuery, final ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(searchQuery);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String query = EncodingUtils.urlEncode(searchQuery);
    SakashoRequest request = new SakashoRequest();
    // The search query is checked for non-emptiness, encoded and sent as the search_query
    // parameter; no page or ipp is added.
    request.path = "/v1/inquiry/num_replies?search_query=" + query;
    request.send(new CookedResponseDelegate(callback));
  }
}
