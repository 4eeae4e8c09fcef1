/*
 * Holds one cached reply: status, headers, body and expiry time in epoch milliseconds.
 */
package unnamed;

public final class CachedResponse {
	public int statusCode;
	public HttpHeader[] headers;
	public byte[] body;

	/**
	 * Package-private so that ResponseCache can compare it with System.currentTimeMillis().
	 */
	long expiresAt;
	public CachedResponse(int statusCode, HttpHeader[] headers, byte[] body, long expiresAt) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.body = body;
		this.expiresAt = expiresAt;
	}
}
