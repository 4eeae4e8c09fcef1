package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Helper for /v1/template/* endpoints.
 */
public class TemplateApi {

    private static final String TAG = "eb";

    private TemplateApi() {}  // prevent instantiation

    /**
     * Fetch a rendered template by its id.
     *
     * @param templateId  the template identifier
     * @param callback    the caller callback to receive the response
     */
    public static void renderTemplate(String templateId, ResponseCallback callback) {
        try {
            // A failed check is answered through the callback as INVALID_ARGUMENT, and no request
            // is sent.
            ArgumentValidator.checkNonEmptyString(templateId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String encodedId = EncodingUtils.urlEncode(templateId);
        SakashoRequest request = new SakashoRequest();
        // The id fills the single path segment between template and rendered.
        request.path = "/v1/template/" + encodedId + "/rendered";

        request.send(new CookedResponseDelegate(callback));
    }
}
