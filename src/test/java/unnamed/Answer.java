/*
 * A ResponseCallback that records an outcome and lets a test block until it arrives. onSuccess and
 * onFailure both go through finish, which sets the fields and then releases the latch. A test
 * therefore sees the fields filled in once await returns. json and code parse body, so they belong
 * after await.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** A callback that a test waits on: what came back, success or failure. */
public class Answer implements ResponseCallback {
    /**
     * One count: the first finish releases await, and any later finish only overwrites the fields.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    public boolean success;
    public int status;
    public HttpHeader[] headers;
    public String body;

    @Override
    public void onSuccess(int httpStatusCode, HttpHeader[] responseHeaders, byte[] body) {
        finish(true, httpStatusCode, responseHeaders, body);
    }

    @Override
    public void onFailure(int httpStatusCode, String errorCode, byte[] body) {
        // Failures pass no headers, so headers is null after a failure.
        finish(false, httpStatusCode, null, body);
    }

    private void finish(boolean ok, int httpStatusCode, HttpHeader[] responseHeaders, byte[] bytes) {
        success = ok;
        status = httpStatusCode;
        headers = responseHeaders;
        // A null payload leaves body null, and json() then cannot parse it.
        body = bytes == null ? null : ByteCodec.decode(bytes);
        done.countDown();
    }

    @Override
    public int getResponseCode() {
        return 0;
    }

    /** Waits for the answer, running the main looper meanwhile. */
    public Answer await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Short latch waits alternate with idling the main looper, because callbacks posted to it
        // would not otherwise run on the test thread; after 10000 ms with no answer, the assertion
        // fails with "no answer".
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no answer", System.currentTimeMillis() < end);
        }
        return this;
    }

    public JSONObject json() throws JSONException {
        return new JSONObject(body);
    }

    /** The error_code of a failure. */
    public String code() throws JSONException {
        return json().getString("error_code");
    }
}
