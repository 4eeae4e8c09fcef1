package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad network's session settings. They are the game's: the game writes them before it builds
 * the client (ApiClientFactory.createClient), as strings in the SharedPreferences file
 * "session_config" under the keys host, consumer_key, consumer_secret, token, token_secret,
 * app_id, game_id and api_key. A missing key reads as "".
 */
public final class SessionConfig {
    public static final String PREFERENCES = "session_config";
    /** This client's version. */
    private static final String SDK_VERSION = "1.0";

    public Environment environment;
    public Credentials credentials;
    public String appId;
    public String gameId;
    public String apiKey;

    public static SessionConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SessionConfig config = new SessionConfig();
        config.environment = new Environment(prefs.getString("host", ""));
        config.credentials = new Credentials(new OAuthConsumer(prefs.getString("consumer_key", ""),
                prefs.getString("consumer_secret", ""), prefs.getString("token", ""), prefs.getString("token_secret", "")));
        config.appId = prefs.getString("app_id", "");
        config.gameId = prefs.getString("game_id", "");
        config.apiKey = prefs.getString("api_key", "");
        return config;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Where the ad network's API is. */
    public static final class Environment {
        private final String host;

        Environment(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }

    public static final class Credentials {
        public final OAuthConsumer consumer;

        Credentials(OAuthConsumer consumer) {
            this.consumer = consumer;
        }
    }
}
