/*
 * Holds one player id and the counter master names to read for that player. It is filled from a
 * JSON object with the camelCase keys "playerId" and "playerCounterMasterNames".
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerCounterTarget {
    public int playerId;
    public String[] playerCounterMasterNames;

    public final void fromJson(JSONObject jsonObject) throws JSONException {
        // playerId is required, and getInt throws JSONException when it is missing or not an
        // integer.
        playerId = jsonObject.getInt("playerId");
        final JSONArray playerCounterMasterNamesArray = jsonObject.optJSONArray("playerCounterMasterNames");
        // The names are optional: an absent key gives null. They are assigned only after every
        // element is read, so a failing getString leaves the earlier names unchanged.
        final String[] playerCounterMasterNamesTmp;
        if (playerCounterMasterNamesArray != null) {
            playerCounterMasterNamesTmp = new String[playerCounterMasterNamesArray.length()];
            for (int i = 0; i < playerCounterMasterNamesTmp.length; i++) {
                playerCounterMasterNamesTmp[i] = playerCounterMasterNamesArray.getString(i);
            }
        } else {
            playerCounterMasterNamesTmp = null;
        }
        playerCounterMasterNames = playerCounterMasterNamesTmp;
    }
}
