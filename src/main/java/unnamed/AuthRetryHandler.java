/*
 * Wraps another ResponseCallback, next. On a 401 response it gets a fresh session through
 * PlayerTokenApi.requestSession and resends the stored SakashoRequest once. Successes and non-401
 * failures pass straight to next, and getResponseCode always defers to next. If the session
 * request fails, or the resend gets another 401, next receives a KNOWN_AUTH_ERROR or
 * AUTHENTICATION_FAILED error instead.
 */
package unnamed;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authチェックのエラーを補助するクラス<br>
 * <br>
 * <p>
 * 認証エラー(401)の場合、セッションを取得し直します。<br>
 * その後、同じリクエストを再送します。<br>
 */
public class AuthRetryHandler implements ResponseCallback {
	private static final String TAG = "bh"; // ロオグ用のタッグ

	/**
	 * Receives every final outcome, both from the first attempt and from the resend.
	 */
	ResponseCallback next;
	/**
	 * The request resent after the session is refreshed. It must be the same request whose
	 * response reaches this handler.
	 */
	private SakashoRequest request;
	@SuppressWarnings("unused")
	private int retries;

	public AuthRetryHandler(ResponseCallback next, SakashoRequest req, int retries) {
		super();
		this.next = next;
		this.request = req;
		this.retries = retries;
	}

	/**
	 * All successes pass through here, whether they come from the first attempt or from the
	 * resend.
	 */
	void forwardSuccess(int httpStatusCode, HttpHeader[] responseHeaders,
			byte[] body) {
		this.next.onSuccess(httpStatusCode, responseHeaders, body);
	}

	@Override
	public final void onSuccess(int httpStatusCode, HttpHeader[] responseHeaders,
			byte[] body) {
		this.forwardSuccess(httpStatusCode, responseHeaders, body);
	}

	@Override
	public final int getResponseCode() {
		return this.next.getResponseCode();
	}

	static boolean isUnauthorized(int httpStatusCode) {
		// Only status 401 counts. Every other failure status goes to next unchanged.
		return httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	@Override
	public final void onFailure(int httpStatusCode, String errCode, byte[] body) {
		if (isUnauthorized(httpStatusCode)) {
			// On 401 a new session is requested. If that succeeds, the same request is sent once
			// more via request.sendWithoutRetry. A second 401 is reported to next, not retried again.
			PlayerTokenApi.requestSession(new ResponseCallback() {
				@Override
				public void onSuccess(int httpStatusCode, HttpHeader[] responseHeaders, byte[] data) {
					// セッション取得後に元のリクエストを再送する
					request.sendWithoutRetry(new ResponseCallback() {
						@Override
						public void onSuccess(int httpStatusCode,
								HttpHeader[] responseHeaders, byte[] body) {
							AuthRetryHandler.this.forwardSuccess(httpStatusCode, responseHeaders, body);
						}

						@Override
						public void onFailure(int httpStatusCode, String errCode, byte[] body) {
							if (AuthRetryHandler.isUnauthorized(httpStatusCode)) {
								// The error code is taken from errCode and the body, then compared
								// with the code of KNOWN_AUTH_ERROR.
								String errorCode = ErrorResponses.extractErrorCode(errCode, body);
								if (errorCode.equals(ErrorCode.KNOWN_AUTH_ERROR.code)) {
									// A matching code is reported as KNOWN_AUTH_ERROR. Any other
									// code becomes AUTHENTICATION_FAILED, with the body's error
									// detail, "message" set to the code, and the params parsed
									// from the body.
									ResponseSender.respondWithError(AuthRetryHandler.this.next, ErrorCode.KNOWN_AUTH_ERROR, errorCode);
								} else {
									try {
										JSONObject extra = ErrorResponses.extractErrorDetail(body);
										extra.put("message", errorCode);
										ResponseSender.respondWithErrorDetail(AuthRetryHandler.this.next, ErrorCode.AUTHENTICATION_FAILED, extra, JsonUtils.parseSakashoParams(body));
									} catch (JSONException e) {
										// If the detail object cannot be built, next gets a plain
										// AUTHENTICATION_FAILED error that carries only the code.
										ResponseSender.respondWithError(AuthRetryHandler.this.next, ErrorCode.AUTHENTICATION_FAILED, errorCode);
									}
								}
							} else {
								// A non-401 failure of the resent request is passed to next as it
								// is.
								AuthRetryHandler.this.next.onFailure(httpStatusCode, errCode, body);
							}
						}

						@Override
						public int getResponseCode() {
							return AuthRetryHandler.this.next.getResponseCode();
						}
					});
				}

				@Override
				public void onFailure(int httpStatusCode, String errCode, byte[] body) {
					// Applies the same error mapping as the resend's 401 case, here to any failure
					// of the session request, whatever its status.
					String errorCode = ErrorResponses.extractErrorCode(errCode, body);
					if (errorCode.equals(ErrorCode.KNOWN_AUTH_ERROR.code)) {
						ResponseSender.respondWithError(AuthRetryHandler.this.next, ErrorCode.KNOWN_AUTH_ERROR, errorCode);
					} else {
						try {
							JSONObject extra = ErrorResponses.extractErrorDetail(body);
							extra.put("message", errorCode);
							ResponseSender.respondWithErrorDetail(AuthRetryHandler.this.next, ErrorCode.AUTHENTICATION_FAILED, extra, JsonUtils.parseSakashoParams(body));
						} catch (JSONException e) {
							ResponseSender.respondWithError(AuthRetryHandler.this.next, ErrorCode.AUTHENTICATION_FAILED, errorCode);
						}
					}
				}

				@Override
				public int getResponseCode() {
					return AuthRetryHandler.this.next.getResponseCode();
				}
			});
		} else {
			// Failures other than 401 skip the session refresh and go straight to next.
			this.next.onFailure(httpStatusCode, errCode, body);
		}
	}
}
