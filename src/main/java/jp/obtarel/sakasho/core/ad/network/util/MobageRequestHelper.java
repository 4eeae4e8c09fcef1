package jp.obtarel.sakasho.core.ad.network.util;

import unnamed.SessionConfig;

public final class MobageRequestHelper {
	private MobageRequestHelper() {
	}

	/**
	 * The base URL of the ad network's API on the host: "https://host" when secure, else
	 * "http://host". The host is the environment's, which the caller passes as well.
	 */
	public static String getAPIUrl(String host, boolean secure, SessionConfig.Environment environment) {
		return (secure ? "https://" : "http://") + host;
	}
}
