package unnamed;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SHA-1 digests for OAuth signing, Base64-encoded without line breaks. Strings are taken as UTF-8.
 */
public final class CryptoUtil {
    /** The SHA-1 digest of the text (the OAuth body hash). */
    public static String hash(String text) {
        try {
            return encode(MessageDigest.getInstance("SHA-1").digest(ByteCodec.encode(text)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HMAC-SHA1 of the text under the key (the OAuth HMAC-SHA1 signature). */
    public static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(ByteCodec.encode(key), "HmacSHA1"));
            return encode(mac.doFinal(ByteCodec.encode(text)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] digest) {
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }
}
