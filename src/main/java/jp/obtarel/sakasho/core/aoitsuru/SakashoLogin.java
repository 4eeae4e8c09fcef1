package jp.obtarel.sakasho.core.aoitsuru;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.SakashoSystem;
import unnamed.ByteCodec;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;
import unnamed.ResponseSender;

/**
 * The step before a session: the client must be able to reach the server. It also keeps the id
 * of the current session.
 */
public final class SakashoLogin {
	private static String sessionId = "";

	private SakashoLogin() {
	}

	public static void updateSessionId(String id) {
		sessionId = id;
	}

	/**
	 * Answers success once the HTTP client is set up, else UNKNOWN_ERROR.
	 */
	public static void checkReady(ResponseCallback callback) {
		if (SakashoSystem.getHttpClient() == null) {
			ResponseSender.respondWithMessage(callback, "The HTTP client is not set up");
			return;
		}
		callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.EMPTY);
	}
}
