/*
 * Inflates gzip data into a caller-owned byte array, starting at a cursor that the caller supplies
 * and that the method advances. It also reads the size field that gzip data ends with, which a
 * caller can use to size that array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipInflater {
    private static final String TAG = "er";

    private GzipInflater() {
    }

    /**
     * outPosition is a one-element in/out cursor: writing starts at outPosition[0] and stops just
     * past the last byte written. Repeated calls can therefore fill one array in sequence. A chunk
     * that would pass the array's end raises IOException before it is copied.
     */
    public static void inflateInto(byte[] destination, int[] outPosition, byte[] compressed)
            throws IOException {
        GZIPInputStream zip = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
            zip = new GZIPInputStream(bis);

            byte[] buffer = new byte[1024 * 16];
            for (;;) {
                int r = zip.read(buffer);
                if (r == -1) break;

                if (outPosition[0] + r > destination.length) {
                    throw new IOException("Buffer overflow: " + destination.length + " < " + (outPosition[0] + r));
                }
                System.arraycopy(buffer, 0, destination, outPosition[0], r);
                outPosition[0] += r;
            }
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
    }

    // Reads the little-endian size field from the end of the gzip data.
    public static int readUncompressedSize(byte[] compressed) {
        if (compressed == null || compressed.length < 4) {
            return -1;
        }

        // If the data ends with the bytes 10 27 00 00 (hex), the result is 0x00002710, which is
        // 10000.
        return (compressed[compressed.length - 1] & 0xff) << 24
                | (compressed[compressed.length - 2] & 0xff) << 16
                | (compressed[compressed.length - 3] & 0xff) << 8
                | (compressed[compressed.length - 4] & 0xff);
    }
}
