package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * 処理をスレッド切替処理をラップした ResponseCallback の基底クラスです。
 * 
 */
public abstract class BaseResponseHandler implements ResponseCallback {
	ResponseCallback callback;
	protected ResponseCallback forwarder;

	public BaseResponseHandler(ResponseCallback callback) {
		super();
		this.callback = callback;
		// forwarder delivers results to callback. On Unity it runs the delivery inline. Otherwise
		// it hands the task to SakashoSystem.runOnMainThread with true.
		this.forwarder = new ResponseCallback() {

			@Override
			public final void onSuccess(final int httpStatusCode, final HttpHeader[] responseHeaders, final byte[] body) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						BaseResponseHandler.this.callback.onSuccess(httpStatusCode, responseHeaders, body);
					}
				};
				if (SakashoSystem.isOnUnity()) {
					task.run();
				} else {
					SakashoSystem.runOnMainThread(task, true);
				}
			}

			@Override
			public final void onFailure(final int httpStatusCode, final String errCode, final byte[] body) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						BaseResponseHandler.this.callback.onFailure(httpStatusCode, errCode, body);
					}
				};
				if (SakashoSystem.isOnUnity()) {
					task.run();
				} else {
					SakashoSystem.runOnMainThread(task, true);
				}
			}

			@Override
			public final int getResponseCode() {
				// getResponseCode is returned directly, with no task wrapping.
				return BaseResponseHandler.this.callback.getResponseCode();
			}
		};
	}

	@Override
	public final void onSuccess(final int httpStatusCode, final HttpHeader[] responseHeaders,
			final byte[] body) {
		// Results are not handled inline. The call is wrapped in a task for SakashoSystem.runOnWorker, and
		// handleSuccess runs from that task.
		SakashoSystem.runOnWorker(new Runnable() {
			@Override
			public void run() {
				BaseResponseHandler.this.handleSuccess(httpStatusCode, responseHeaders, body);
			}
		});
	}

	/**
	 * Subclasses implement this. It is invoked from the task given to SakashoSystem.runOnWorker, not from
	 * the caller of onSuccess.
	 */
	public abstract void handleSuccess(int httpStatusCode, HttpHeader[] responseHeaders,
			byte[] body);

	@Override
	public final void onFailure(final int httpStatusCode, final String errCode, final byte[] body) {
		SakashoSystem.runOnWorker(new Runnable() {
			@Override
			public void run() {
				BaseResponseHandler.this.handleFailure(httpStatusCode, errCode, body);
			}
		});
	}

	/**
	 * Runs the same way as handleSuccess, from the task given to SakashoSystem.runOnWorker.
	 */
	public abstract void handleFailure(int httpStatusCode, String errCode, byte[] body);

	@Override
	public final int getResponseCode() {
		return this.callback.getResponseCode();
	}
}
