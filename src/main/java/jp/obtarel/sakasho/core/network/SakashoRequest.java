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
import unnamed.HttpResponseCallback;
import unnamed.ResponseCache;
import unnamed.ResponseCallback;
import unnamed.RequestBody;

/**
 * One request to the game's server.
 * <ul>
 * <li>path: path below the API base URL, with its query</li>
 * <li>method: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 PATCH</li>
 * <li>body: a POST, PUT or PATCH without one sends an empty body</li>
 * <li>cacheable: the answer may come from, and goes into, ResponseCache group cacheGroup</li>
 * </ul>
 */
public class SakashoRequest {
	public String path;
	public int method;
	public RequestBody body;
	public boolean cacheable;
	public String cacheGroup;

	private String key;
	private String gameId;
	private boolean sendGameId;

	private static int playerId;
	private static int state;

	/**
	 * Sends the request; a 401 gets a new session and the request is sent once more.
	 */
	public void send(ResponseCallback callback) {
		sendWithoutRetry(new AuthRetryHandler(callback, this, 1));
	}

	/**
	 * Sends the request as it is, on the worker thread.
	 */
	public void sendWithoutRetry(final ResponseCallback callback) {
		final Map<String, String> headers = new HashMap<String, String>();
		if (key != null) {
			headers.put("X-Sakasho-Request-Key", key);
		}
		if (sendGameId && gameId != null) {
			headers.put("X-Sakasho-Game-Id", gameId);
		}
		if (cacheable) {
			CachedResponse cached = ResponseCache.instance.get(cacheGroup, path);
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
		final HttpResponseCallback cb = cacheable ? new CachingResponseCallback(cacheGroup, path, answer) : answer;
		final String url = SakashoSystem.getApiBaseUrl() + path;
		final RequestBody sentBody = body != null ? body : new EmptyRequestBody();
		SakashoSystem.runOnWorker(new Runnable() {
			@Override
			public void run() {
				HttpClient client = SakashoSystem.getHttpClient();
				switch (method) {
				case 1:
					client.post(url, headers, sentBody, cb);
					break;
				case 2:
					client.put(url, headers, sentBody, cb);
					break;
				case 3:
					client.delete(url, headers, cb);
					break;
				case 4:
					client.patch(url, headers, sentBody, cb);
					break;
				default:
					client.get(url, headers, cb);
				}
			}
		});
	}

	/**
	 * The game id that a token request names, sent when sendGameId(true) is set too.
	 */
	public SakashoRequest gameId(String gameId) {
		this.gameId = gameId;
		return this;
	}

	public SakashoRequest sendGameId(boolean sendGameId) {
		this.sendGameId = sendGameId;
		return this;
	}

	/**
	 * A key that the server keeps with this request (an idempotency key, a player's data key).
	 */
	public SakashoRequest key(String key) {
		this.key = key;
		return this;
	}

	/**
	 * The current player's id, 0 when there is none.
	 */
	public static int getPlayerId() {
		return state == 0 ? 0 : playerId;
	}

	public static void setPlayerId(int id) {
		playerId = id;
		state = 1;
	}

	/**
	 * The id of the current session, null when there is none.
	 */
	public static String getSessionId() {
		return SakashoSystem.getHttpClient().getSessionId();
	}

	/**
	 * 0 when there is no session.
	 */
	public static void setState(int newState) {
		state = newState;
	}
}
