package unnamed;

/**
 * OAuth 1.0 credentials: the consumer's key and secret, and the token and token secret (empty for
 * a request signed by the consumer alone).
 */
public final class OAuthConsumer {
    public String key;
    public String secret;
    public String token;
    public String tokenSecret;

    public OAuthConsumer(String key, String secret, String token, String tokenSecret) {
        this.key = key;
        this.secret = secret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public OAuthConsumer(OAuthConsumer other) {
        this(other.key, other.secret, other.token, other.tokenSecret);
    }
}
