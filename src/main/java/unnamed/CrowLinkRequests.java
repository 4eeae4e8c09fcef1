/*
 * Sends Crow linkage requests that carry udkey and gdkey together with device information. The
 * device type is fixed to "Android", and the device name is Build.MANUFACTURER and Build.MODEL
 * joined by a space. registerPlayerKeys goes through PlayerTokenApi.requestLoginWithPath.
 * createCrowLinkage and searchCrowLinkage send a SakashoRequest directly, with method codes 1 and
 * 0. Keys rejected by ArgumentValidator are reported as INVALID_ARGUMENT and no network call is
 * made.
 */
package unnamed;

import android.os.Build;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrowLinkRequests {

	/**
	 * udkey と gdkey を端末情報とともに送信し、プレイヤーキーでトークンを取得します。
	 *
	 * @param udkey                  udkey
	 * @param gdkey                  gdkey
	 * @param keepOtherPlayerDevices 他の Player の端末を維持するかどうか
	 * @param handler                サーバからのレスポンスを受け取るデリゲート
	 */
	public static void registerPlayerKeys(String udkey, String gdkey, boolean keepOtherPlayerDevices, ResponseCallback handler) {
		try {
			// Both keys must pass the check. Otherwise the handler gets INVALID_ARGUMENT and
			// nothing is sent.
			ArgumentValidator.checkNonEmptyString(udkey);
			ArgumentValidator.checkNonEmptyString(gdkey);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		JSONObject body = new JSONObject();

		// For example, manufacturer "Maker" and model "Model1" give the device name "Maker
		// Model1".
		String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

		try {
			body.put("udkey", udkey);
			body.put("gdkey", gdkey);
			body.put("device_type_cd", "Android");
			body.put("device_cd", deviceName);
			// Sent as a JSON boolean, not as a string.
			body.put("keep_other_player_devices", keepOtherPlayerDevices);

			// The login call is inside the try block, so a JSONException from any put above skips
			// it and produces the "Can't make JSON." message instead.
			PlayerTokenApi.requestLoginWithPath(body, "/v1/token/crow_player_keys", handler);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(handler, "Can't make JSON.");
			return;
		}
	}

	/**
	 * udkey と gdkey を端末情報とともに Crow 連携として登録します。
	 *
	 * @param udkey   udkey
	 * @param gdkey   gdkey
	 * @param handler サーバからのレスポンスを受け取るデリゲート
	 */
	public static void createCrowLinkage(String udkey, String gdkey, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyString(udkey);
			ArgumentValidator.checkNonEmptyString(gdkey);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		StringBuilder path = new StringBuilder();
		JSONObject body = new JSONObject();
		String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

		try {
			// A fixed path. Only udkey, gdkey and the device fields vary between calls.
			path.append("/v1/crow_linkage");
			body.put("udkey", udkey);
			body.put("gdkey", gdkey);
			body.put("device_type_cd", "Android");
			body.put("device_cd", deviceName);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(handler, "Can't make JSON.");
			return;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = path.toString();
		// Method code 1, with the JSON body holding the keys and device fields.
		req.method = 1;
		req.body = new CookedRequestBody(body.toString());
		req.send(new CookedResponseDelegate(handler));
	}

	/**
	 * udkey から Crow 連携を検索します。
	 *
	 * @param udkey      udkey
	 * @param namespaces 検索対象の namespace
	 * @param handler    サーバからのレスポンスを受け取るデリゲート
	 */
	public static void searchCrowLinkage(String udkey, String[] namespaces, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyString(udkey);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		StringBuilder path = new StringBuilder();
		String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

		path.append("/v1/crow_linkage/search");
		// The query string is built by hand. udkey is appended first, namespaces follow only when
		// the array is non-empty (as a URL-encoded comma list), and the device fields come last.
		// For example, udkey "u1" with namespaces {"a","b"} gives
		// ?udkey=u1&namespaces=a,b&device_type_cd=Android&device_cd=<encoded name>.
		path.append("?udkey=").append(udkey);
		if (namespaces != null && namespaces.length > 0) {
			path.append("&namespaces=").append(EncodingUtils.joinUrlEncoded(namespaces, ","));
		}
		// The device name is URL-encoded because it contains a space.
		path.append("&device_type_cd=Android").append("&device_cd=").append(EncodingUtils.urlEncode(deviceName));

		SakashoRequest req = new SakashoRequest();
		req.path = path.toString();
		req.method = 0;
		req.send(new CookedResponseDelegate(handler));
	}
}
