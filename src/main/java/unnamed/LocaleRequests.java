/*
 * Reads and updates the current player's locale at /v1/players/@me/player_locale. Each call sends
 * a SakashoRequest, with a CookedResponseDelegate wrapping the caller's callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域 API と通信するための GameAPI です。
 */
public final class LocaleRequests {
	/**
	 * Uses the same path as updatePlyerLocale; only the method code differs (0 here, 1 there).
	 */
	public static void getPlayerLocale(ResponseCallback handler) {
		String path = "/v1/players/@me/player_locale";
		SakashoRequest req = new SakashoRequest();
		req.path = path;
		req.method = 0;
		req.send(new CookedResponseDelegate(handler));
	}

	public static void updatePlyerLocale(String countryCode, String language, ResponseCallback handler) {
		try {
			// Both values must pass the check. Otherwise the handler gets INVALID_ARGUMENT and
			// nothing is sent.
			ArgumentValidator.checkNonEmptyString(countryCode);
			ArgumentValidator.checkNonEmptyString(language);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		String path = "/v1/players/@me/player_locale";

		JSONObject obj = new JSONObject();
		try {
			// For example, countryCode "JP" and language "ja" give the body
			// {"country":"JP","language":"ja"}, which is sent with method code 1.
			obj.put("country", countryCode);
			obj.put("language", language);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(handler, "Can't make JSON.");
			return;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = path;
		req.method = 1;
		req.body = new CookedRequestBody(obj.toString());
		req.send(new CookedResponseDelegate(handler));
	}
}
