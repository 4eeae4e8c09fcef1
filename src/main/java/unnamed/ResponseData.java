/*
 * Holds the status code, headers and body of one response, so a blocked task can read what a
 * callback stored.
 */
package unnamed;

public final class ResponseData {

    // region Fields
    int statusCode;
    HttpHeader[] headers;
    byte[] body;
    // endregion

    // region Constructor
    public ResponseData(final int statusCode, final HttpHeader[] headers, final byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
    // endregion
}
