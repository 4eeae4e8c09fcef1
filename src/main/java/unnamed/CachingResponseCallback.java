/*
 * Sits in front of another HttpResponseCallback. On success it may store the reply in
 * ResponseCache.instance, then it always forwards the call to next. A reply is cached only when
 * cacheKey is non-null and the first Cache-Control header has a max-age value. Failures are passed
 * on without any caching.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CachingResponseCallback implements HttpResponseCallback {
    private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    private static final String TAG = CachingResponseCallback.class.getSimpleName();
    
	private String cacheGroup;
	private String cacheKey;
	private HttpResponseCallback next;
	public CachingResponseCallback(String cacheGroup, String cacheKey, HttpResponseCallback next) {
		this.cacheGroup = cacheGroup;
		this.cacheKey = cacheKey;
		this.next = next;
	}
	@Override
	public final void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
		//レスポンスのキャッシュを行う
		if (cacheKey != null) {
			// A null header array is treated as empty, so no caching happens and the reply is
			// simply forwarded.
			for (HttpHeader header: headers == null ? new HttpHeader[0] : headers) {
				if ("Cache-Control".equals(header.name)) {
					String cacheControl = header.value;
					
					Long maxAge = null;
					try {
						Matcher matcher = MAX_AGE_PATTERN.matcher(cacheControl);
						if (matcher.find()) {
							maxAge = Long.valueOf(matcher.group(1));
						}
						
						// With no max-age in the first Cache-Control header, the loop ends without
						// caching; later Cache-Control headers are not examined.
						if (maxAge == null) break;
					} catch (NumberFormatException e) {
						break;
					}
					// Worked example: with "max-age=60" the entry expires 60 * 1000 = 60000 ms
					// after the current time.
					long expires = System.currentTimeMillis() + maxAge * 1000L;
					ResponseCache.instance.put(cacheGroup, cacheKey, statusCode, headers, body, expires);
					break;
				}
			}
		}
		// This runs whether or not the reply was cached, so caching never holds back or changes
		// what next receives.
		next.onSuccess(statusCode,headers,body);
	}
	@Override
	public final void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable cause) {
		//エラーが起きた場合
		next.onFailure(statusCode, headers, body, cause);
	}
}
