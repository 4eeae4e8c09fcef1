/*
 * Static helpers that turn strings into UTF-8 URL-encoded text and convert between bytes and
 * Base64. Each one passes null input straight back as null, and both decoders return an empty
 * array instead of throwing when decoding fails.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class EncodingUtils {
    public static String urlEncode(String data) {
        if (data == null) return null;

        try {
            // URLEncoder uses form encoding, so a space becomes "+": "a b&c" gives "a+b%26c".
            return URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Can't happen!", e);
        }
    }

    /**
     * Each value is encoded before the separators are added, so a comma inside a value becomes %2C
     * and only the inserted separators split the result.
     */
    public static String joinUrlEncoded(String[] values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(separator);
            }
            String encoded = EncodingUtils.urlEncode(values[i]);
            joined.append(encoded);
        }
        return joined.toString();
    }

    public static String encodeBase64(byte[] data) {
        if (data == null) return null;

        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String data) {
        if (data == null) return null;

        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (Throwable t) {
            return new byte[0];
        }
    }

    public static byte[] decodeBase64(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }

        try {
            return Base64.decode(data, offset, length, Base64.DEFAULT);
        } catch (Throwable t) {
            return new byte[0];
        }
    }
}
