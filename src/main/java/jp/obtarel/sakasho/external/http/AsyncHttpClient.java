/*
 * Gives loopj's asynchronous client a PATCH request built by hand: an Apache HttpPatch gets the
 * optional body and headers and goes through the shared asynchronous send path.
 */
package jp.obtarel.sakasho.external.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * loopj's asynchronous HTTP client under the package this client expects, with PATCH added the way
 * loopj sends PUT.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    public RequestHandle patch(Context context, String url, Header[] headers, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler) {
        // URI.create throws IllegalArgumentException on a malformed URL; normalize drops "." and
        // ".." path segments.
        HttpPatch request = new HttpPatch(URI.create(url).normalize());
        // With a null entity the PATCH goes out without a body.
        if (entity != null) {
            request.setEntity(entity);
        }
        // setHeaders replaces anything already on the request.
        if (headers != null) {
            request.setHeaders(headers);
        }
        // sendRequest returns a handle that can cancel the request; the answer reaches
        // responseHandler.
        return sendRequest((DefaultHttpClient) getHttpClient(), getHttpContext(), request, contentType, responseHandler, context);
    }
}
