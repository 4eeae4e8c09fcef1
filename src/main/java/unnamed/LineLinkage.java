/*
 * Drives LINE account linkage and LINE-based player creation as a two-step flow that shares state
 * in one singleton. First, a request to the authenticate_url endpoint stores the returned
 * temporary token. The remaining parameters either go back to the caller, or their authentication
 * URL is opened in a browser. Later, createPlayerAfterOAuth or linkWithLineAfterOAuth sends that
 * token with the stored flag to finish the flow. Calling an after-OAuth method without a pending
 * token and callback fails with MISSING_TEMPORARY_PARAMS. Most entry points drop the cached "line"
 * response group, which getLineLinkage fills, so the next read reflects the new linkage.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LineLinkage {

	/**
	 * Single shared instance, so the state set by the first step is still there when the
	 * after-OAuth call runs.
	 */
	private static LineLinkage			instance = new LineLinkage();

	/**
	 * Set from the authenticate_url response and required by isPendingAuth; reset clears it, so
	 * each token is sent at most once.
	 */
	private String						temporaryToken;
	/**
	 * Every new flow overwrites this, so only one flow can be pending at a time; reset leaves it
	 * in place and only clearCallback drops it.
	 */
	private ResponseCallback			callback;
	/**
	 * Sent as is_overwritable when linking; stays null until a caller sets it or reset first sets
	 * it to false.
	 */
	private Boolean 					overwritable;
	/**
	 * Sent as keep_other_player_devices when creating a player; stays null until a caller sets it
	 * or reset first sets it to false.
	 */
	private Boolean						keepOtherPlayerDevices;

	private LineLinkage() {
	}

	// Player API

	public static void loginWithLine(boolean keepOtherPlayerDevices, ResponseCallback callback) {

		// Dropping the "line" cache group makes the next getLineLinkage go to the server instead
		// of returning the pre-login answer.
		ResponseCache.instance.remove("line");
		LineLinkage.instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
		LineLinkage.requestLineAuthParams(callback, 1);
	}

	public static void linkWithLine(boolean overwritable, ResponseCallback callback) {

		ResponseCache.instance.remove("line");
		LineLinkage.instance.overwritable = overwritable;
		// Request type 0 is used here; loginWithLine uses 1 for the same endpoint.
		LineLinkage.requestLineAuthParams(callback, 0);
	}

	// keeps the temporary token and hands the remaining auth parameters to the callback
	private static void requestLineAuthParams(ResponseCallback callback, int request_type) {

		// Stored on the instance so the response handler below and a later after-OAuth call report
		// to the same callback.
		LineLinkage.instance.callback = callback;

		final SakashoRequest request = new SakashoRequest();
		request.path = "/v1/line_linkage/authenticate_url" + "?request_type=" + (request_type);
		request.method = 0;
		request.send(new CookedResponseDelegate(new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {

				final String json = ByteCodec.decode(body);
				try {
					final JSONObject json_obj = new JSONObject(json);
					instance.temporaryToken = JsonUtils.getStringOrNull(json_obj,
							"temporary_token");

					// The token stays inside this class, so the caller receives only the remaining
					// auth parameters, re-encoded as JSON bytes.
					json_obj.remove("temporary_token");
					// The callback can be cleared by clearCallback while the request is in flight;
					// then the answer is dropped.
					if (instance.callback != null)
						instance.callback.onSuccess(statusCode, headers,
								ByteCodec.encode(json_obj.toString()));
				}
				catch (JSONException e) {
					ResponseSender.respondWithError(LineLinkage.instance.callback,
							ErrorCode.INVALID_JSON, null);

					// Clearing the token makes a following after-OAuth call fail with
					// MISSING_TEMPORARY_PARAMS instead of sending nothing.
					instance.reset();
				}

			}

			@Override
			public void onFailure(int statusCode, String errorCode,
					byte[] body) {

				if (instance.callback != null) {
					instance.callback.onFailure(statusCode, errorCode,
							body);
					instance.reset();
				}
			}

			@Override
			public int getResponseCode() {
				if (instance.callback != null) {
					// With no callback left, the handler reports response code 0.
					return instance.callback.getResponseCode();
				}

				return 0;

			}
		}));

	}

	public static void createPlayerWithLine(boolean overwritable, ResponseCallback callback) {

		ResponseCache.instance.remove("line");
		LineLinkage.instance.overwritable = overwritable;
		LineLinkage.openLineAuthPage(callback, 0);
	}

	public static void createPlayerWithLineKeepingDevices(boolean keepOtherPlayerDevices, ResponseCallback callback) {

		LineLinkage.instance.keepOtherPlayerDevices = keepOtherPlayerDevices;
		LineLinkage.openLineAuthPage(callback, 1);
	}

	// keeps the temporary token and opens the authentication URL in a browser
	private static void openLineAuthPage(ResponseCallback callback, int request_type) {

		LineLinkage.instance.callback = callback;

		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/line_linkage/authenticate_url" +
				"?request_type=" + request_type;
		request.method = 0;
		request.send(new CookedResponseDelegate(new ResponseCallback() {

			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers, byte[] raw_response) {

				final String json = ByteCodec.decode(raw_response);

				try {
					final JSONObject json_obj = new JSONObject(json);
					instance.temporaryToken = JsonUtils.getStringOrNull(json_obj,
							"temporary_token");

					// Only the token is kept; unlike requestLineAuthParams, nothing is handed to
					// the callback on success, since the flow resumes when an after-OAuth method
					// is called.
					String auth_url = JsonUtils.getStringOrNull(json_obj,"authenticate_url");
					final Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(auth_url));

					// Opens the authentication page in whatever app handles ACTION_VIEW for that
					// URI, using the activity held by SakashoSystem.
					SakashoSystem.getActivity().startActivity(intent);
				}
				catch (JSONException e) {
					ResponseSender.respondWithError(LineLinkage.instance.callback,
							ErrorCode.INVALID_JSON, null);

					instance.reset();
				}
			}

			@Override
			public void onFailure(int statusCode, String errorCode, byte[] body) {
				if (instance.callback != null) {
					instance.callback.onFailure(statusCode, errorCode, body);
					instance.reset();
				}
			}

			@Override
			public int getResponseCode() {
				if (instance.callback != null) {
					return instance.callback.getResponseCode();
				}
				return 0;
			}
		}));
	}

	public static void getLineLinkage(ResponseCallback callback) {

		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/line_linkage";
		request.method = 0;
		// Marking the request cacheable under group "line" ties it to the
		// ResponseCache.remove("line") calls in the other entry points.
		request.cacheable = true;
		request.cacheGroup = "line";
		request.send(new CookedResponseDelegate(new CommonResponseHandler(callback), true));

	}

	public static void unlinkLine(ResponseCallback callback) {

		// Drops the cached linkage before the unlink so a later getLineLinkage cannot return the
		// linked state.
		ResponseCache.instance.remove("line");

		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/line_linkage";
		request.method = 3;
		request.send(new CookedResponseDelegate(callback));
	}

	public static void createPlayerAfterOAuth() {

		// Both the callback and the temporary token must be present; otherwise the caller is told
		// the temporary params are missing and the flags are reset.
		if (!instance.isPendingAuth()) {
			ResponseSender.respondWithError(instance.callback,
					ErrorCode.MISSING_TEMPORARY_PARAMS, null);

			instance.reset();
			return;
		}

		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("temporary_token", instance.temporaryToken);
			// The flag set by a create or login entry point; it is null here if neither set it and
			// no reset has run yet.
			json_obj.put("keep_other_player_devices", instance.keepOtherPlayerDevices);
		}
		catch (JSONException e) {
			ResponseSender.respondWithMessage(instance.callback,
					e.getMessage());
			return;
		}

		// login to server
		PlayerTokenApi.requestLineLogin(json_obj, instance.callback);

		instance.reset();

	}

	public static void linkWithLineAfterOAuth() {

		final String url_path = "/v1/line_linkage";

		if (!instance.isPendingAuth()) {
			ResponseSender.respondWithError(instance.callback,
					ErrorCode.MISSING_TEMPORARY_PARAMS, null);

			instance.reset();
			return;
		}

		JSONObject json_obj = new JSONObject();
		try {
			json_obj.put("temporary_token", instance.temporaryToken);
			// The flag chosen in linkWithLine or createPlayerWithLine decides whether the server
			// may replace an existing linkage.
			json_obj.put("is_overwritable", instance.overwritable);
		}
		catch (JSONException e) {
			ResponseSender.respondWithMessage(instance.callback,
					e.getMessage());
			instance.reset();
			return;
		}

		SakashoRequest request = new SakashoRequest();
		request.path = url_path;
		request.method = 1;
		request.body = new CookedRequestBody(json_obj.toString());
		// Unlike createPlayerAfterOAuth, the state is reset only once the server answers, and only
		// if a callback is still registered.
		request.send(new CookedResponseDelegate(new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
				if (instance.callback != null) {
					instance.callback.onSuccess(statusCode, headers, body);
					instance.reset();
				}
			}

			@Override
			public void onFailure(int statusCode, String errorCode, byte[] body) {
				if (instance.callback != null) {
					instance.callback.onFailure(statusCode, errorCode, body);
					instance.reset();
				}
			}

			@Override
			public int getResponseCode() {
				if (instance.callback != null)
					return instance.callback.getResponseCode();
				return 0;
			}
		}));
	}

	/**
	 * Both failure notifiers answer UNSUPPORTED_OPERATION at once and send no request.
	 */
	public static void notifyLinkageFailed(ResponseCallback callback) {

		ResponseSender.respondWithError(callback,
				ErrorCode.UNSUPPORTED_OPERATION, null);
	}

	public static void notifyLinkageFailedRetry(ResponseCallback callback) {

		ResponseSender.respondWithError(callback,
				ErrorCode.UNSUPPORTED_OPERATION, null);
	}

	/**
	 * Clearing the callback too means pending response handlers skip their answer and report a
	 * response code of 0.
	 */
	public static void clearCallback() {
		instance.reset();
		instance.callback = null;
	}

	// private

	private Boolean isPendingAuth() {
		// A token without a callback, or a callback without a token, does not count as a pending
		// authentication.
		return callback != null && temporaryToken != null;
	}

	/**
	 * Keeps the callback so a handler still running can answer; clearCallback is the only place
	 * that also drops it.
	 */
	private void reset() {
		this.temporaryToken = null;
		this.overwritable = false;
		this.keepOtherPlayerDevices = false;
	}
}
