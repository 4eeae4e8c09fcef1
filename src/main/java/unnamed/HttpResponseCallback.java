package unnamed;

/**
 * HTTP-level outcome of a request: any status below 300 is a success. A failure without a
 * response has status 0 and its cause; headers may be null.
 */
public interface HttpResponseCallback {
	void onSuccess(int statusCode, HttpHeader[] headers, byte[] body);

	void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable cause);
}
