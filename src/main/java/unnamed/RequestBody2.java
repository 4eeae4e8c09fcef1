package unnamed;

import jp.obtarel.sakasho.core.http.CookedRequestBody;

/**
 * JSON body of the token requests.
 */
public final class RequestBody2 extends CookedRequestBody {
	public RequestBody2(String json) {
		super(json);
	}
}
