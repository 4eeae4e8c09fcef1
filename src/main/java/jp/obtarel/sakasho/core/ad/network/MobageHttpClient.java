package jp.obtarel.sakasho.core.ad.network;

import android.content.Context;
import android.text.TextUtils;

import jp.obtarel.sakasho.core.ad.network.lang.InvalidCredentialsConfigurationException;
import unnamed.OAuthConsumer;

/**
 * The ad network's client: the OAuth credentials it signs with, the ids it reports (app, platform,
 * SDK version, device), its base URL and the Context. The only caller (ApiClientFactory) passes
 * null for the three Object arguments and 1 for the int; nothing here reads them.
 */
public class MobageHttpClient {
	private final OAuthConsumer consumer;
	private final String appId;
	private final String platformId;
	private final String sdkVersion;
	private final String deviceId;
	private String baseURL;
	private Context context;

	/** Refuses a consumer without a key or a secret. */
	public MobageHttpClient(OAuthConsumer consumer, Object option1, int option2, Object option3, Object option4,
			String appId, String platformId, String sdkVersion, String deviceId)
			throws InvalidCredentialsConfigurationException {
		if (consumer == null || TextUtils.isEmpty(consumer.key) || TextUtils.isEmpty(consumer.secret)) {
			throw new InvalidCredentialsConfigurationException("consumer key and secret are required");
		}
		this.consumer = new OAuthConsumer(consumer);
		this.appId = appId;
		this.platformId = platformId;
		this.sdkVersion = sdkVersion;
		this.deviceId = deviceId;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
