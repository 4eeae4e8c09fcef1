/*
 * Sends two opinion requests. getOpinionCategories reads "/v1/opinion/categories". postOpinion
 * sends a JSON body with the message and category id to "/v1/opinion/messages" with method 1.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionApi
{
  private static final String TAG = "em";

  private OpinionApi()
  {
  }

  public static void getOpinionCategories(ResponseCallback callback)
  {
    String path = "/v1/opinion/categories";

    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.send(new CookedResponseDelegate(callback));
  }

  public static void postOpinion(Integer category_id, String message, ResponseCallback result_callback)
  {
    JSONObject json = new JSONObject();
    try
    {
      // org.json drops a key whose value is null, so a null message or category_id is left out of
      // the body rather than rejected.
      json.put("message", message);
      json.put("category_id", category_id);
    }
    catch (JSONException e)
    {
      ResponseSender.respondWithMessage(result_callback, "Can't make JSON.");
      return;
    }

    String path = "/v1/opinion/messages";

    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(result_callback));
  }
}
