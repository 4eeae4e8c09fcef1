package jp.obtarel.sakasho.core.ad.network;

import java.util.ArrayList;
import java.util.List;

import unnamed.Pair;

/**
 * A request to the ad network: its method and its query parameters (unencoded, in the order they
 * were added; a name may repeat).
 */
public class HttpRequest {
	private final String method;
	private final List<Pair<String, String>> queryParams = new ArrayList<>();

	public HttpRequest(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void addQueryParam(String name, String value) {
		queryParams.add(new Pair<>(name, value));
	}

	public Iterable<Pair<String, String>> getQueryParams() {
		return queryParams;
	}
}
