/*
 * Declares what requests go through: cookie setup, default headers, the five HTTP methods that
 * each report through an HttpResponseCallback, and session and user-agent control.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The HTTP client that requests go through; headers maps header names to values.
 */
public interface HttpClient {
	void initCookieStore(Context context);

	void addHeader(String key, String value);

	void get(String url, Map<String, String> headers, HttpResponseCallback cb);

	/**
	 * post, put and patch send a RequestBody, while get and delete send none.
	 */
	void post(String url, Map<String, String> headers, RequestBody data, HttpResponseCallback cb);

	void put(String url, Map<String, String> headers, RequestBody data, HttpResponseCallback cb);

	void patch(String url, Map<String, String> headers, RequestBody data, HttpResponseCallback cb);

	void delete(String url, Map<String, String> headers, HttpResponseCallback cb);

	String getSessionId();

	void clearSession();

	Object getCookieStore();

	void setUserAgent(String userAgent);
}
