/*
 * Builds a configured MobageHttpClient from the stored SessionConfig and reports whether the
 * device has a connected network. createClient takes the consumer, app id, game id, SDK version
 * and API key from the config and constructs the client. It then sets the client's base URL from
 * the environment's host and attaches the context, so the caller receives a ready client or a
 * CredentialsException.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.obtarel.sakasho.core.ad.network.MobageHttpClient;
import jp.obtarel.sakasho.core.ad.network.lang.InvalidCredentialsConfigurationException;
import jp.obtarel.sakasho.core.ad.network.util.MobageRequestHelper;

public final class ApiClientFactory {
    /**
     * Builds a client from the stored session config. A credentials rejection from the client
     * constructor is rethrown as CredentialsException.
     */
    public static MobageHttpClient createClient(Context context, boolean useJsonNotify) throws CredentialsException {
        SessionConfig config = SessionConfig.load(context);
        String apiHost = config.environment.getHost();
        OAuthConsumer consumer = config.credentials.consumer;
        String appId = config.appId;
        String platformId = config.gameId;
        String sdkVersion = SessionConfig.getSdkVersion();
        // The value passed in the deviceId slot of the constructor is the config's apiKey.
        String deviceId = config.apiKey;
        MobageHttpClient httpClient;
        try {
            httpClient = new MobageHttpClient(consumer, null, 1, null, null, appId, platformId, sdkVersion, deviceId);
        } catch (InvalidCredentialsConfigurationException e) {
            throw new CredentialsException("Credentials are invalid");
        }
        String apiUrl = MobageRequestHelper.getAPIUrl(apiHost, true, config.environment);
        httpClient.setBaseURL(apiUrl);
        httpClient.setContext(context);
        return httpClient;
    }

    /**
     * Returns false when the context is null, the connectivity service is unavailable or there is
     * no active network; otherwise it reports whether that network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    return info.isConnected();
                }
            }
        }
        return false;
    }
}
