/*
 * Signs requests with OAuth 1.0, declaring HMAC-SHA1. It can add the oauth_ parameters and
 * signature as query parameters (signRequest) or produce an Authorization header value
 * (getAuthorizationHeader). Both paths clear cleansedOverrides through setupVars, gather encoded
 * parameters into it, build the sorted base string and sign it with the consumer secret and token
 * secret. The header path also adds a hash of the request body and keeps the header after its
 * first build, so one instance yields one header.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import jp.obtarel.sakasho.core.ad.network.HttpRequest;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public final class OAuthSigner {
    /**
     * When non-null, this value replaces the current time as oauth_timestamp.
     */
    private String fixedTimestamp;
    private String authHeader;
    /**
     * A sorted map of encoded parameters; TreeMap order gives the sorted key order that the base
     * string and the header need.
     */
    private TreeMap<String, String> cleansedOverrides;
    /**
     * Set only by the second constructor; every signing path reads its key, token and secrets.
     */
    private OAuthConsumer consumer;

    public OAuthSigner() {
        setupVars();
    }

    public OAuthSigner(OAuthConsumer consumer) {
        setupVars();
        this.consumer = new OAuthConsumer(consumer);
    }

    private void setupVars() {
        this.authHeader = null;
        this.cleansedOverrides = new TreeMap<>();
    }

    /**
     * Fills cleansedOverrides for the header path: first the caller's parameters with key and
     * value encoded, then the oauth_ fields and the body hash, then the signature. The signature
     * covers everything added before it, so oauth_signature must go in last; an empty token leaves
     * oauth_token out.
     */
    private void addOAuthParams(String method, String target, TreeMap<String, String> params, String postJSON) {
        try {
            for (String key : params.keySet()) {
                String val = params.get(key);
                this.cleansedOverrides.put(urlEncode(key), urlEncode(val));
            }
            this.cleansedOverrides.put("oauth_consumer_key", urlEncode(this.consumer.key));
            this.cleansedOverrides.put("oauth_nonce", urlEncode(generateNonce()));
            this.cleansedOverrides.put("oauth_signature_method", urlEncode("HMAC-SHA1"));
            this.cleansedOverrides.put("oauth_timestamp", urlEncode(getTimestamp()));
            if (!TextUtils.isEmpty(this.consumer.token)) {
                this.cleansedOverrides.put("oauth_token", urlEncode(this.consumer.token));
            }
            this.cleansedOverrides.put("oauth_version", urlEncode("1.0"));
            String digest = CryptoUtil.hash(postJSON);
            this.cleansedOverrides.put("oauth_body_hash", urlEncode(digest));
            String base = buildBaseString(method, target, this.cleansedOverrides);
            this.cleansedOverrides.put("oauth_signature", urlEncode(sign(base)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final void signRequest(String target, HttpRequest request) {
        try {
            setupVars();
            // The oauth_ fields become real query parameters before signing, so the signature
            // covers them along with any parameters already on the request.
            request.addQueryParam("oauth_consumer_key", this.consumer.key);
            request.addQueryParam("oauth_nonce", generateNonce());
            request.addQueryParam("oauth_signature_method", "HMAC-SHA1");
            request.addQueryParam("oauth_timestamp", getTimestamp());
            String token = this.consumer.token;
            if (token != null && token.length() > 0) {
                request.addQueryParam("oauth_token", this.consumer.token);
            }
            request.addQueryParam("oauth_version", "1.0");
            for (Pair<String, String> p : request.getQueryParams()) {
                // Only values are encoded here; keys enter the map as given.
                this.cleansedOverrides.put(p.first, urlEncode(p.second));
            }
            String base = buildBaseString(request.getMethod(), target, this.cleansedOverrides);
            // Added after the base string is built, so the signature does not cover itself.
            request.addQueryParam("oauth_signature", sign(base));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public final String getAuthorizationHeader(String method, String target, ArrayList<Pair<String, String>> params, HttpEntity entity) {
        // The first header built is kept and returned unchanged on every later call, whatever the
        // arguments.
        if (this.authHeader == null) {
            setupVars();
            TreeMap<String, String> paramsTmap = new TreeMap<>();
            for (Pair<String, String> pair : params) {
                paramsTmap.put(pair.first, pair.second);
            }
            String reqStringifiedBody = "";
            try {
                reqStringifiedBody = EntityUtils.toString(entity);
            } catch (ParseException | IOException e) {
            }
            addOAuthParams(method, target, paramsTmap, reqStringifiedBody);
            this.authHeader = "OAuth ";
            int index = 0;
            for (Map.Entry<String, String> entry : this.cleansedOverrides.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Only oauth_ and xoauth_ entries go into the header, in sorted key order, as in
                // OAuth oauth_body_hash="...",oauth_consumer_key="..."; other parameters count
                // only toward the signature.
                if (key.startsWith("oauth_") || key.startsWith("xoauth_")) {
                    if (index != 0) {
                        this.authHeader += ",";
                    }
                    this.authHeader += key + "=\"" + value + "\"";
                    index++;
                }
            }
        }
        return this.authHeader;
    }

    /**
     * Joins the already encoded pairs as key=value with & in key order, then encodes the method,
     * the target and that join, and links the three with &; GET, /x and {a=1, b=2} give
     * GET&%2Fx&a%3D1%26b%3D2.
     */
    private static String buildBaseString(String method, String target, TreeMap<String, String> params) {
        int index = 0;
        String joined = "";
        for (String key : params.keySet()) {
            if (index != 0) {
                joined = joined + "&";
            }
            joined = (joined + key + "=") + params.get(key);
            index++;
        }
        String base = "";
        try {
            base = urlEncode(method) + "&";
            base = base + urlEncode(target) + "&";
            base = base + urlEncode(joined);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base;
    }

    private String sign(String baseString) {
        String keyString = this.consumer.secret + "&" + this.consumer.tokenSecret;
        return CryptoUtil.hmac(keyString, baseString);
    }

    private static String generateNonce() {
        // Draws six characters from the 62 letters and digits using SecureRandom.
        StringBuffer nonce = new StringBuffer(6);
        SecureRandom rand = new SecureRandom();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 6; i++) {
            nonce.append(chars.charAt(rand.nextInt(chars.length())));
        }
        return new String(nonce);
    }

    private String getTimestamp() {
        String timestamp;
        if (this.fixedTimestamp != null) {
            timestamp = this.fixedTimestamp;
        } else {
            // Seconds since the epoch; the conversion truncates, so 1,999 ms becomes 1.
            timestamp = Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS));
        }
        return timestamp;
    }

    /**
     * null passes through as null. UTF-8 is a charset every Java platform must support. OAuth
     * encodes as RFC 3986 does: a space is "%20" (not "+"), "*" is "%2A" and "~" stays.
     */
    private static String urlEncode(String source) throws UnsupportedEncodingException {
        if (source == null) {
            return null;
        }
        return URLEncoder.encode(source, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
