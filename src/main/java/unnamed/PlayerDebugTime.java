/*
 * Manages a per-player debug time offset on the server, all at one path. Three method codes are
 * used: 2 with an adjust_sec body to shift the offset, 0 to read it, and 3 to reset it. Replies
 * reach the callback through CookedResponseDelegate. Only the adjust call can fail locally, and
 * only while building its JSON.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerDebugTime {
    /**
     * adjustSec is sent as given, so zero and negative values reach the server unchecked; for
     * example -60 gives {"adjust_sec":-60}.
     */
    public static void adjustDebugTime(int adjustSec, ResponseCallback responseCallback) {
        String uri = "/v1/player_debug_time";

        JSONObject body = new JSONObject();
        try {
            body.put("adjust_sec", adjustSec);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 2;
        request.body = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getDebugTime(ResponseCallback responseCallback) {
        String uri = "/v1/player_debug_time";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void resetDebugTime(ResponseCallback responseCallback) {
        String uri = "/v1/player_debug_time";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 3;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
