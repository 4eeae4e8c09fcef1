package unnamed;

import jp.obtarel.sakasho.core.http.CookedRequestBody;

/**
 * JSON body of the token requests.
 */
public final class TokenRequestBody extends CookedRequestBody {
	public TokenRequestBody(String json) {
		super(json);
	}
}
