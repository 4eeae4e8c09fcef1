package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper for the step-up ticket request.
 */
public final class GachaApi {

    // =========================================================================
    //  Use a step-up ticket for step-up lot
    // =========================================================================

    /**
     * Uses a step-up ticket for a given gacha (step-up lot).
     *
     * @param ticketId  the identifier of the ticket to use
     * @param gachaId   the identifier of the gacha to use the ticket for
     * @param callback  the callback to receive the response
     */
    public static void useStepUpTicket(
            int ticketId,
            int gachaId,
            ResponseCallback callback) {

        StringBuilder url = new StringBuilder();
        // No argument is checked, so any ticket and gacha ids are sent.
        url.append("/v1/straw/gacha/step_up_lots/tickets");

        JSONObject json = new JSONObject();
        try {
            // Both ids travel in the JSON body, not the path. For example, ticket 5 for gacha 12
            // gives a body with ticket_id 5 and gacha_id 12.
            json.put("ticket_id", ticketId);
            json.put("gacha_id",  gachaId);
        } catch (JSONException e) {
            // If building fails, the callback gets a message reply and no request is dispatched.
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 1;
        request.body = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
