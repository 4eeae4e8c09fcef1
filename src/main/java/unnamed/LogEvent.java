/*
 * Holds one log entry's event id and raw JSON text, filled from the eventId and jsonData keys by
 * parseJson and read by LogApi.sendLogs.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogEvent {
    public String eventId;
    public String jsonData;

    public final void parseJson(JSONObject eventJSON) throws JSONException {
        this.eventId = JsonUtils.getStringOrDefault(eventJSON, "eventId", null);
        this.jsonData = JsonUtils.getStringOrDefault(eventJSON, "jsonData", null);
    }
}
