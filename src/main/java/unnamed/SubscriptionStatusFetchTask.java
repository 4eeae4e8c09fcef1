/*
 * Requests subscription statuses from basePath plus "/subscription_statuses" on the worker that
 * SubscriptionStatusFetcher posts it to, and blocks on that fetcher. It calls begin before
 * sending, waits until the request callback calls finish, then calls reset. The success callback
 * stores the response in fetcher.response. run then forwards only the body to fetcher.callback,
 * with status 200 and empty headers. Failures are forwarded from inside the request callback, so
 * run simply returns when the state is not succeeded.
 */
package unnamed;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class SubscriptionStatusFetchTask implements Runnable {

    final SubscriptionStatusFetcher fetcher;
    final String basePath;

    public SubscriptionStatusFetchTask(final SubscriptionStatusFetcher fetcher, final String basePath) {
        this.fetcher = fetcher;
        this.basePath = basePath;
    }

    @Override
    public final void run() {
        final String requestPath = basePath + "/subscription_statuses";
        fetcher.begin();
        final SakashoRequest request = new SakashoRequest();
        request.path = requestPath;
        request.method = 1;
        request.send(new CookedResponseDelegate(new ResponseCallback() {
            @Override
            public final void onSuccess(final int statusCode, final HttpHeader[] headers, final byte[] body) {
                fetcher.response = new ResponseData(statusCode, headers, body);
                fetcher.finish(true);
            }

            @Override
            public final void onFailure(final int httpStatus, final String errorCode, final byte[] body) {
                if (fetcher.callback != null) {
                    fetcher.callback.onFailure(httpStatus, errorCode, body);
                }
                fetcher.finish(false);
            }

            @Override
            public final int getResponseCode() {
                int responseCode = 0;
                // Reports 0 when no callback is set.
                if (fetcher.callback != null) {
                    responseCode = fetcher.callback.getResponseCode();
                }
                return responseCode;
            }
        }));
        fetcher.waitUntilDone();
        fetcher.reset();

        if (! fetcher.state.isSucceeded()) {
            return;
        }

        // Only the stored body is passed on; the real status code and headers are replaced by 200
        // and an empty array.
        fetcher.callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], fetcher.response.body);
    }

}
