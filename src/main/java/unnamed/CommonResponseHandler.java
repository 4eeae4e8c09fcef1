/*
 * Sits in front of another ResponseCallback. When a successful response carries the
 * X-Sakasho-Cached-Response header, it fetches /v1/common_response.json and merges that object's
 * top-level keys into the cached body before passing it on. The status code and headers of the
 * cached response are kept, and only the body bytes are replaced. Uncached successes, failures and
 * getResponseCode go straight to next.
 */
package unnamed;

import java.util.Iterator;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game API の共通処理部分を担当するクラスです。<br>
 * <p>
 * 共通キーバリュー更新処理を行います。<br>
 */
public class CommonResponseHandler implements ResponseCallback {
	private static final String TAG = "bi";
	private ResponseCallback next;

	public CommonResponseHandler(ResponseCallback resCallback) {
		super();
		this.next = resCallback;
	}

	@Override
	public final void onSuccess(final int httpStatusCode, final HttpHeader[] responseHeaders, final byte[] body) {
		// 共通キーバリュー更新部分
		boolean cached = false;
		// Null headers are treated as an empty array, so the response counts as uncached. Only the
		// header name is checked, not its value.
		for (HttpHeader pair : responseHeaders == null ? new HttpHeader[0] : responseHeaders) {
			if ("X-Sakasho-Cached-Response".equals(pair.name)) {
				cached = true;
				break;
			}
		}
		if (!cached) {

			this.next.onSuccess(httpStatusCode, responseHeaders, body);
			return;
		}

		// 直前の結果に共通キーバリューを更新する。
		ResponseCallback cb = new ResponseCallback() {
			@Override
			public void onSuccess(int commonStatusCode, HttpHeader[] commonHeaders, byte[] data) {
				JSONObject parsed = null;
				try {
					String decodedBody = ByteCodec.decode(body);
					parsed = new JSONObject(decodedBody);

					JSONObject common_key_values = new JSONObject(ByteCodec.decode(data));

					Iterator<String> it = common_key_values.keys();
					while (it.hasNext()) {
						String key = it.next();
						// Common keys overwrite keys of the same name in the cached body. For
						// example, {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
						parsed.put(key, common_key_values.get(key));
					}

					String result = parsed.toString();
					CommonResponseHandler.this.next.onSuccess(httpStatusCode, responseHeaders, ByteCodec.encode(result));
				} catch (JSONException e) {
					// If either body does not parse as a JSON object, next gets
					// RESPONSE_PARSE_ERROR and never sees the cached body.
					ResponseSender.respondWithError(CommonResponseHandler.this.next, ErrorCode.RESPONSE_PARSE_ERROR, "Can't parse response JSON");
				}
			}

			@Override
			public void onFailure(int httpStatusCode, String errCode, byte[] body) {
				// If the common fetch fails, that failure is reported to next in place of the
				// cached success.
				CommonResponseHandler.this.next.onFailure(httpStatusCode, errCode, body);
			}

			@Override
			public int getResponseCode() {
				return CommonResponseHandler.this.next.getResponseCode();
			}
		};

		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/common_response.json";
		CookedResponseDelegate delegate = new CookedResponseDelegate(cb);
		req.send(delegate);
	}

	@Override
	public final void onFailure(int httpStatusCode, String errCode, byte[] body) {
		this.next.onFailure(httpStatusCode, errCode, body);
	}

	@Override
	public final int getResponseCode() {
		return this.next.getResponseCode();
	}
}
