/*
 * Holds a single nested callback interface that hands over a JSONObject and may throw
 * JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallbackHolder {

    private static final String TAG = "ee";

    private JsonCallbackHolder() {}

    /**
     * Callback receiving a JSON object.
     */
    public interface JsonCallback {
        void onResult(JSONObject json) throws JSONException;
    }
}
