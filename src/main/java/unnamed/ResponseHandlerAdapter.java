/*
 * Bridges AsyncHttpResponseHandler events to an HttpResponseCallback. Headers are converted on
 * both success and failure, while status, body and any exception pass through unchanged.
 */
package unnamed;

import jp.obtarel.sakasho.external.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public final class ResponseHandlerAdapter extends AsyncHttpResponseHandler {

  private HttpResponseCallback cb;

  public ResponseHandlerAdapter(HttpResponseCallback cb) {
    this.cb = cb;
  }

  @Override
  public final void onSuccess(int status, Header[] headers, byte[] response) {
    cb.onSuccess(status, toResponseHeaders(headers), response);
  }

  @Override
  public final void onFailure(int status, Header[] headers, byte[] response,
      Throwable e) {
    cb.onFailure(status, toResponseHeaders(headers), response, e);
  }

  /**
   * Converts Apache headers to HttpHeader entries; null stays null.
   */
  private static HttpHeader[] toResponseHeaders(Header[] headers) {
    // A null header array stays null, so callbacks must handle it; otherwise names and values are
    // copied in order into a same-length array.
    if (null == headers) {
      return null;
    }
    HttpHeader[] responseHeaders = new HttpHeader[headers.length];
    for (int i = 0, n = responseHeaders.length; i < n; ++i) {
      responseHeaders[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
    }
    return responseHeaders;
  }
}
