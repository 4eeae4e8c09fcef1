/*
 * Builds request paths with query strings for the two announcement endpoints and sends them
 * through SakashoRequest with method code 0. Replies reach the caller's callback through a
 * CookedResponseDelegate wrapper. fetchCategories checks its key array first; if the check fails
 * it reports INVALID_ARGUMENT and sends nothing.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class AnnouncementApi {
	public static void fetchAnnouncements(boolean markAsRead, String lang,
			String country, String categoryUniqueKey, final int perPage, String nextCursor,
			ResponseCallback callback) {

		StringBuilder parametersSb = new StringBuilder();

		// mark_as_read is always appended first, so every later parameter can start with "&". For
		// example markAsRead true, lang "ja", perPage 20 and the other arguments null give
		// "/v2/announcement?mark_as_read=1&lang=ja&per_page=20".
		parametersSb.append("/v2/announcement");

		parametersSb.append("?mark_as_read=");
		parametersSb.append(markAsRead ? "1" : "0");

		if (lang != null) {
			parametersSb.append("&lang=");
			parametersSb.append(lang);
		}
		
		if (country != null) {
			parametersSb.append("&country=");
			parametersSb.append(country);
		}

		if (categoryUniqueKey != null) {
			parametersSb.append("&category_unique_key=");
			parametersSb.append(categoryUniqueKey);
		}

		// per_page is always sent, whatever value perPage holds, including zero or a negative
		// number.
		parametersSb.append("&per_page=");
		parametersSb.append(perPage);

		// A null cursor leaves out the parameter entirely.
		if (nextCursor != null) {
			parametersSb.append("&cursor=");
			parametersSb.append(nextCursor);
		}

		String uri = parametersSb.toString();

		SakashoRequest request = new SakashoRequest();
		request.path = uri;
		request.method = 0;
		request.send(new CookedResponseDelegate(callback));
	}

	public static void fetchCategories(String[] categoryUniqueKeys, String lang,
			ResponseCallback callback) {
		try {
			// If ArgumentValidator throws, the callback gets INVALID_ARGUMENT and no request is
			// sent.
			ArgumentValidator.checkNonEmptyStringArray(categoryUniqueKeys);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback,
					ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		StringBuilder parametersSb = new StringBuilder();

		parametersSb.append("/v2/announcement");
		parametersSb.append("/categories");

		parametersSb.append("?category_unique_keys=");
		// Each key is URL-encoded by EncodingUtils, and the keys are joined with "," into a single
		// parameter value.
		parametersSb.append(EncodingUtils.joinUrlEncoded(categoryUniqueKeys,
				","));

		if (lang != null) {
			parametersSb.append("&lang=");
			parametersSb.append(lang);
		}

		String uri = parametersSb.toString();

		SakashoRequest request = new SakashoRequest();
		request.path = uri;
		request.method = 0;
		request.send(new CookedResponseDelegate(callback));
	}
}
