/*
 * Checks OAuthSigner against an independent HMAC-SHA1 signer built in rfcSignature and encode. The
 * first test proves that reference on the spec's worked example. It then signs a real request and
 * recomputes the signature from exactly the parameters the request carried, so the nonce and the
 * clock-based timestamp need not be predicted. The second test parses the Authorization header for
 * a POST with a body and awkward parameter text. It also checks that the signer hands back the
 * same header object until signRequest is called again.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.obtarel.sakasho.core.ad.network.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signatures checked against RFC 5849 section 3.4, written out here apart from the client's code. */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignerTest {
    // The consumer, token and request of the OAuth Core 1.0 spec's example (Appendix A).
    private static final String PHOTOS = "http://photos.example.net/photos";
    private static final String KEY = "dpx95u4j0o4d8s18", SECRET = "kd24iq12o263ja94";
    private static final String TOKEN = "nnpp935s01sl7vtp", TOKEN_SECRET = "pfsferu6ol9j7j98";

    @Test
    public void signRequestAddsTheOAuthParametersAndTheirSignature() throws Exception {
        // The reference below gives the spec's published signature for its example (Appendix A.5.2).
        Map<String, String> example = new HashMap<>(Map.of("file", "vacation.jpg", "size", "original",
                "oauth_consumer_key", KEY, "oauth_token", TOKEN, "oauth_signature_method", "HMAC-SHA1",
                "oauth_timestamp", "1191242096", "oauth_nonce", "kllo9940pd9333jh", "oauth_version", "1.0"));
        // If this fails, the reference itself is wrong, and every later comparison against it
        // would prove nothing.
        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", rfcSignature("GET", PHOTOS, example));

        HttpRequest request = new HttpRequest("GET");
        request.addQueryParam("file", "vacation.jpg");
        request.addQueryParam("size", "original");
        new OAuthSigner(new OAuthConsumer(KEY, SECRET, TOKEN, TOKEN_SECRET)).signRequest(PHOTOS, request);
        Map<String, String> sent = new HashMap<>();
        for (Pair<String, String> p : request.getQueryParams()) {
            sent.put(p.first, p.second);
        }
        assertEquals(Set.of("file", "size", "oauth_consumer_key", "oauth_token", "oauth_signature_method",
                "oauth_timestamp", "oauth_nonce", "oauth_version", "oauth_signature"), sent.keySet());
        assertEquals(KEY, sent.get("oauth_consumer_key"));
        assertEquals(TOKEN, sent.get("oauth_token"));
        assertEquals("HMAC-SHA1", sent.get("oauth_signature_method"));
        assertEquals("1.0", sent.get("oauth_version"));
        assertEquals(6, sent.get("oauth_nonce").length());
        // Seconds since the epoch, allowed within 59 of now either way: with now at 1000000000,
        // timestamps 999999941 through 1000000059 pass.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(sent.get("oauth_timestamp"))) < 60);
        // The signer's own nonce and timestamp go into the recomputation; oauth_token is present
        // in what was sent, so the reference keys its HMAC with TOKEN_SECRET.
        assertEquals(rfcSignature("GET", PHOTOS, sent), sent.get("oauth_signature"));
    }

    @Test
    public void theHeaderSignsParametersAndBodyHashAndStaysUntilTheNextSigning() throws Exception {
        OAuthSigner signer = new OAuthSigner(new OAuthConsumer(KEY, SECRET, "", ""));
        // Names and values that percent-encoding must handle (RFC 5849 3.4.1.3.1's and more).
        List<Pair<String, String>> query = List.of(new Pair<>("a2", "r b"), new Pair<>("c@", ""),
                new Pair<>("b5", "=%3D"), new Pair<>("a3", "2 q~*"));
        String target = "http://example.com/request", body = "{\"text\":\"h\u00e9llo\"}";
        // List.of is immutable, so the signer gets a mutable copy, and query keeps its four pairs
        // for rebuilding the signed set below.
        String header = signer.getAuthorizationHeader("POST", target, new ArrayList<>(query), new StringEntity(body, "UTF-8"));

        assertTrue(header, header.startsWith("OAuth "));
        Map<String, String> oauth = new HashMap<>();
        // Each part must be name="value" with no space after the comma, and the split limit of 2
        // keeps any '=' inside the value. URLDecoder turns a bare '+' into a space, so the
        // signature only matches if the signer writes '+' as %2B.
        for (String part : header.substring(6).split(",")) {
            String[] pair = part.split("=", 2);
            oauth.put(pair[0], URLDecoder.decode(pair[1].substring(1, pair[1].length() - 1), "UTF-8"));
        }
        // Only oauth_ entries go in the header; no token, so no oauth_token.
        assertEquals(Set.of("oauth_consumer_key", "oauth_nonce", "oauth_signature_method", "oauth_timestamp",
                "oauth_version", "oauth_body_hash", "oauth_signature"), oauth.keySet());
        // The body hash is the Base64 of SHA-1 over the body's UTF-8 bytes, where é counts as two
        // bytes.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes(UTF_8))),
                oauth.get("oauth_body_hash"));
        Map<String, String> signed = new HashMap<>(oauth);
        query.forEach(p -> signed.put(p.first, p.second));
        assertEquals(rfcSignature("POST", target, signed), oauth.get("oauth_signature"));

        // A different method, URL, parameter list and body still give the very same String
        // instance, so the header is held from the last computation.
        assertSame(header, signer.getAuthorizationHeader("GET", PHOTOS, new ArrayList<>(), new StringEntity("")));
        signer.signRequest(target, new HttpRequest("GET"));
        // After signRequest the held header is dropped, and the next call yields a different
        // header even for the same inputs as the first.
        assertNotEquals(header, signer.getAuthorizationHeader("POST", target, new ArrayList<>(query), new StringEntity(body, "UTF-8")));
    }

    /** RFC 5849 3.4: the HMAC-SHA1 signature over every parameter but oauth_signature. */
    private static String rfcSignature(String method, String uri, Map<String, String> params) throws Exception {
        // A map holds one value per name, so sorting by encoded name alone suffices here; for
        // example a2, a3, b5 and c%40 all sort before the oauth_ names.
        TreeMap<String, String> sorted = new TreeMap<>();
        params.forEach((k, v) -> {
            if (!k.equals("oauth_signature")) {
                sorted.put(encode(k), encode(v));
            }
        });
        StringJoiner joined = new StringJoiner("&");
        sorted.forEach((k, v) -> joined.add(k + "=" + v));
        // The joined parameters are encoded a second time, so '=' becomes %3D and '&' becomes %26;
        // b5's value =%3D is already %3D%253D after the first pass.
        String base = method + "&" + encode(uri) + "&" + encode(joined.toString());
        String tokenSecret = params.containsKey("oauth_token") ? TOKEN_SECRET : "";
        Mac mac = Mac.getInstance("HmacSHA1");
        // Without a token, the key is the encoded consumer secret followed by a lone '&'.
        mac.init(new SecretKeySpec((encode(SECRET) + "&" + encode(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8)));
    }

    /** RFC 5849 3.6: every UTF-8 byte but ALPHA, DIGIT, "-", ".", "_" and "~" as %XX. */
    private static String encode(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(UTF_8)) {
            // Masking gives 0 to 255. The c < 128 test matters because a UTF-8 lead byte such as
            // 0xC3 reads as the letter Ã, which isLetterOrDigit would let through unescaped. %02X
            // gives upper-case hex, so '@' becomes %40 and a space becomes %20.
            char c = (char) (b & 0xff);
            out.append(c < 128 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0) ? String.valueOf(c) : String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }
}
