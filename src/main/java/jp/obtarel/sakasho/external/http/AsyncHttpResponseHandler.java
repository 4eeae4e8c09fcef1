package jp.obtarel.sakasho.external.http;

/**
 * loopj's response handler under the package this client expects.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
