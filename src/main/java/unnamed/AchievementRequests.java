/*
 * Builds and sends achievement requests through SakashoRequest, passing the server's reply to the
 * caller's ResponseCallback through a CookedResponseDelegate. Each method checks its arguments
 * first. On bad input it reports INVALID_ARGUMENT to the callback and returns without sending
 * anything. For reads, the key or player-ID arrays go into the path as one URL-encoded comma list.
 * For writes, the achievement keys go into a JSON "keys" array.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achivement API と通信するための GameAPI です。
 */
public class AchievementRequests {

	private static final String TAG = "bd"; // ロオグ用のタッグ

	/**
	 * The class only has static methods, so no instances are made.
	 */
	private AchievementRequests() {
	}

	public static void getRepeatedAchievements(String[] keys, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// Each key is URL-encoded and the results are joined with commas. For example, keys
		// {"a","b"} give the path /v1/repeated_achievements/a,b.
		String key_csv = EncodingUtils.joinUrlEncoded(keys, ",");

		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/repeated_achievements/" + key_csv;
		req.send(new CookedResponseDelegate(handler));
	}

	public static void postRepeatedAchievements(String[] keys, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		JSONObject reqBody = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < keys.length; i++) {
				arr.put(keys[i]);
			}
			reqBody.put("keys", arr);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(handler, "Can't make JSON.");
			return;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/repeated_achievements";
		// Method code 1 with the JSON body {"keys":[...]}. The read variant above leaves the
		// method unset.
		req.method = 1;
		req.body = new CookedRequestBody(reqBody.toString());
		req.send(new CookedResponseDelegate(handler));
	}

	public static void updateAchievements(String[] achievementKeys, String[] playerIds, String playerSavedData,
										  boolean asReceived, boolean withToken, ResponseCallback handler) {
		String path = null;

		JSONObject reqBody = null;
		try {
			ArgumentValidator.checkNonEmptyStringArray(achievementKeys);
			ArgumentValidator.checkNonEmptyStringArray(playerIds);
			ArgumentValidator.checkNonEmptyString(playerSavedData);

			// playerSavedData must itself parse as a JSON object. Malformed text is reported as
			// INVALID_ARGUMENT, the same as a rejected array or string.
			reqBody = new JSONObject(playerSavedData);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		} catch (JSONException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		{
			// Builds /v2/player/<ids>/achievements. For example, player IDs {"7","9"} give
			// /v2/player/7,9/achievements.
			String player_id_csv = EncodingUtils.joinUrlEncoded(playerIds, ",");
			StringBuilder pathBuilder = new StringBuilder();

			pathBuilder.append("/v2/player/").append(player_id_csv);
			pathBuilder.append('/');
			pathBuilder.append("achievements");

			path = pathBuilder.toString();
		}

		{
			JSONObject body = new JSONObject();
			try {
				JSONArray arr = new JSONArray();
				for (int i = 0; i < achievementKeys.length; i++) {
					arr.put(achievementKeys[i]);
				}
				body.put("keys", arr);
				// The parsed saved data is nested as a JSON object, not as a string.
				body.put("player_saved_data", reqBody);
				body.put("as_received", asReceived);

				// reqBody now holds the wrapper, so the body sent is {keys, player_saved_data,
				// as_received}.
				reqBody = body;
			} catch (JSONException e) {
				ResponseSender.respondWithMessage(handler, "Can't make JSON.");
				return;
			}
		}

		int method;
		// withToken selects method code 2; otherwise code 4 is used.
		if (withToken) {
			method = 2;
		} else {
			method = 4;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = path;
		req.method = method;
		req.body = new CookedRequestBody(reqBody.toString());
		req.send(new CookedResponseDelegate(handler));
	}
}
