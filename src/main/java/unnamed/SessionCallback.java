package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads player_id, active_game_id, setting and SAKASHO_CURRENT_DATE_TIME. Any missing key aborts
 * with INVALID_RESPONSE before the session is updated, although SakashoSystem.setCurrentServerId(serverId) may
 * already have run.
 */
final class SessionCallback implements ResponseCallback {
	final ResponseCallback callback;

	/**
	 * コンストラクタ
	 */
	SessionCallback(ResponseCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
		String responseText = ByteCodec
				.decode(body);
		
		int playerId;
		String serverId;
		JSONObject setting;
		int currentDateTime;

		try {
			JSONObject json = new JSONObject(responseText);
			playerId = json.getInt("player_id");
			serverId = json.getString("active_game_id");
			setting = json.getJSONObject("setting");

			SakashoSystem.setCurrentServerId(serverId);
			currentDateTime = json.getInt("SAKASHO_CURRENT_DATE_TIME");
		} catch (JSONException e) {
			ResponseSender.respondWithError(
					callback, ErrorCode.INVALID_RESPONSE, "Can't parse response JSON: "
							+ responseText);
			return;
		}

		// The session id is read only after the player id is set. If it is null, processing stops
		// before the session, the time or the cache is changed.
		SakashoRequest.setPlayerId(playerId);

		String sessionId = SakashoRequest.getSessionId();
		if (sessionId == null) {
			ResponseSender.respondWithError(
					callback, ErrorCode.INVALID_RESPONSE, "Can't get session id");
			return;
		}

		SakashoLogin.updateSessionId(sessionId);
		// Every cached response is dropped after the session id changes, so entries fetched under
		// the earlier session are not served.
		SakashoSystem.setCurrentDateTime(currentDateTime);
		// キャッシュをすべて削除する
		ResponseCache.instance.clear();
		
		try {
			// Unreadable settings are ignored. The caller still receives the original
			// response.
			SakashoSystem.setSetting(setting);
			// The settings carry the app's public key that store purchases are verified with.
			if (BillingApi.instance != null) {
				BillingApi.getPublicKeyCallback().onResult(setting);
			}
		} catch (JSONException e) {
		}

		if (callback != null) {
			callback.onSuccess(statusCode, headers, body);
		}
	}

	@Override
	public void onFailure(int statusCode, String errCode, byte[] body) {
		if (callback != null) {
			callback.onFailure(statusCode, errCode, body);
		}
	}

	@Override
	public int getResponseCode() {
		if (callback != null) {
			return callback.getResponseCode();
		}
		return 0;
	}
}
