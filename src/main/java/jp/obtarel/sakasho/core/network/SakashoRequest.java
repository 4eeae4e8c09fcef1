package jp.obtarel.sakasho.core.network;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import unnamed.AuthRetryHandler;
import unnamed.CachedResponse;
import unnamed.CachingResponseCallback;
import unnamed.EmptyRequestBody;
import unnamed.HttpClient;
import unnamed.HttpHeader;
import unnamed.ResponseCache;
import unnamed.ResponseCallback;
import unnamed.HttpResponseCallback;
import unnamed.RequestBody;

/**
 * One request to the game's server.
 * <ul>
 * <li>a_3: path below the API base URL, with its query</li>
 * <li>b: method: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 PATCH</li>
 * <li>c: body; a POST, PUT or PATCH without one sends an empty body</li>
 * <li>d: the answer may come from, and goes into, ResponseCache group e</li>
 * </ul>
 */
public class SakashoRequest {
	public String a_3;
	public int b;
	public RequestBody c;
	public boolean d;
	public String e;

	private String key;
	private String gameId;
	private boolean sendGameId;

	private static int playerId;
	private static int state;

	/**
	 * Sends the request; a 401 gets a new session and the request is sent once more.
	 */
	public void a(ResponseCallback callback) {
		b(new AuthRetryHandler(callback, this, 1));
	}

	/**
	 * Sends the request as it is, on the worker thread.
	 */
	public void b(final ResponseCallback callback) {
		final Map<String, String> headers = new HashMap<String, String>();
		if (key != null) {
			headers.put("X-Sakasho-Request-Key", key);
		}
		if (sendGameId && gameId != null) {
			headers.put("X-Sakasho-Game-Id", gameId);
		}
		if (d) {
			CachedResponse cached = ResponseCache.instance.get(e, a_3);
			if (cached != null) {
				HttpHeader[] cachedHeaders = new HttpHeader[cached.headers.length + 1];
				System.arraycopy(cached.headers, 0, cachedHeaders, 0, cached.headers.length);
				cachedHeaders[cached.headers.length] = new HttpHeader("X-Sakasho-Cached-Response", "true");
				callback.onSuccess(cached.statusCode, cachedHeaders, cached.body);
				return;
			}
		}
		HttpResponseCallback answer = new HttpResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] responseHeaders, byte[] body) {
				callback.onSuccess(statusCode, responseHeaders == null ? new HttpHeader[0] : responseHeaders, body);
			}

			@Override
			public void onFailure(int statusCode, HttpHeader[] responseHeaders, byte[] body, Throwable cause) {
				callback.onFailure(statusCode, null, body);
			}
		};
		final HttpResponseCallback cb = d ? new CachingResponseCallback(e, a_3, answer) : answer;
		final String url = SakashoSystem.h() + a_3;
		final RequestBody body = c != null ? c : new EmptyRequestBody();
		SakashoSystem.b(new Runnable() {
			@Override
			public void run() {
				HttpClient client = SakashoSystem.g();
				switch (b) {
				case 1:
					client.post(url, headers, body, cb);
					break;
				case 2:
					client.put(url, headers, body, cb);
					break;
				case 3:
					client.delete(url, headers, cb);
					break;
				case 4:
					client.patch(url, headers, body, cb);
					break;
				default:
					client.get(url, headers, cb);
				}
			}
		});
	}

	/**
	 * The game id that a token request names, sent when a(true) is set too.
	 */
	public SakashoRequest b(String gameId) {
		this.gameId = gameId;
		return this;
	}

	public SakashoRequest a(boolean sendGameId) {
		this.sendGameId = sendGameId;
		return this;
	}

	/**
	 * A key that the server keeps with this request (an idempotency key, a player's data key).
	 */
	public SakashoRequest a(String key) {
		this.key = key;
		return this;
	}

	/**
	 * The current player's id, 0 when there is none.
	 */
	public static int a() {
		return state == 0 ? 0 : playerId;
	}

	public static void a(int id) {
		playerId = id;
		state = 1;
	}

	/**
	 * The id of the current session, null when there is none.
	 */
	public static String b() {
		return SakashoSystem.g().getSessionId();
	}

	/**
	 * 0 when there is no session.
	 */
	public static void setState(int newState) {
		state = newState;
	}
}
