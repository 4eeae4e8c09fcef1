/*
 * Sends birthday requests through SakashoRequest: posting a year and month, reading the age zone,
 * and reading age matching for a set of player ids. Each call reports to its ResponseCallback
 * through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayApi {

	private static final String TAG = "co";

	private BirthdayApi() {
	}

	public static void submitBirthday(int year, int month,
			ResponseCallback callback) {

		// Invalid input is rejected before any request is made. year must be positive and month
		// must be 1 to 12, so a month of 0 or 13 gets INVALID_ARGUMENT.
		if (year <= 0 || month <= 0 || month > 12) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("year", year);
			jsonObject.put("month", month);
		} catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, e.getMessage());
			return;
		}

		// Sends the body {"year":…,"month":…} with method 1. The two read calls below use method 0
		// and no body.
		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/birthday";
        request.method = 1;
		request.body = new CookedRequestBody(jsonObject.toString());
		request.send(new CookedResponseDelegate(callback));
	}

	public static void getAgeZone(ResponseCallback callback) {
		StringBuilder url = new StringBuilder();
		url.append("/v1").append("/birthday/age_zone");

		SakashoRequest request = new SakashoRequest();
		request.path = url.toString();
        request.method = 0;
		request.send(new CookedResponseDelegate(callback));
	}

	public static void getAgeMatching(int[] playerIds, ResponseCallback callback) {

		try {
			// If this check throws IllegalArgumentException, the callback gets INVALID_ARGUMENT
			// and no request is sent.
			ArgumentValidator.checkNonEmptyIntArray(playerIds);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// The joined ids become the last path segment.
		String playerIdsParameter = ByteCodec.join(playerIds, ",");

		StringBuilder url = new StringBuilder();
		url.append("/v1").append("/birthday/age_matching/")
				.append(playerIdsParameter);

		SakashoRequest request = new SakashoRequest();
		request.path = url.toString();
        request.method = 0;
		request.send(new CookedResponseDelegate(callback));
	}

}
