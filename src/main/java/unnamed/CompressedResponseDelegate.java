/*
 * Decompresses JSON response bodies on success when the server marks them as compressed, and
 * otherwise passes results through unchanged. onSuccess scans the headers for
 * X-Sakasho-Compression set to "true" and, if it is found, builds the chain
 * CookedResponseDelegate, then GzipBase64Delegate, then the wrapped callback. GzipBase64Delegate
 * parses the body twice with JsonPairScanner. The first pass finds every "base64_gzipped_data"
 * pair, decodes its value and works out the exact output size. The second pass copies the body
 * into a buffer of that size, writing a "data" pair with the inflated bytes in place of each such
 * pair. Failures skip decompression entirely.
 */
package unnamed;

import android.util.SparseArray;

import java.io.IOException;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;

public class CompressedResponseDelegate implements ResponseCallback {
    private static final String TAG = "dz";

    private static final HttpHeader[] COMPRESSION_HEADERS = new HttpHeader[]{
            new HttpHeader("X-Sakasho-Compression", "true")
    };

    private ResponseCallback delegate;

    public CompressedResponseDelegate(ResponseCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onSuccess(final int responseCode, final HttpHeader[] headers, final byte[] body) {
        boolean isGzipped = false;
        // A null header array, or a header whose trimmed value is not exactly "true", leaves the
        // body treated as uncompressed; the name match ignores case but the value match does not.
        if (headers != null) {
            for (final HttpHeader header : headers) {
                if ("X-Sakasho-Compression".equalsIgnoreCase(header.name)) {
                    // Yes, at least one
                    if ("true".equals(header.value.trim())) {
                        isGzipped = true;
                        break;
                    }
                }
            }
        }

        ResponseCallback deliveredDelegate = delegate;

        if (isGzipped) {
            deliveredDelegate = new GzipBase64Delegate(deliveredDelegate);
        }

        new CookedResponseDelegate(deliveredDelegate).onSuccess(responseCode, headers, body);
    }

    @Override
    public final int getResponseCode() {
        // The response code always comes from the wrapped callback, even when a gzip step is
        // inserted.
        return delegate.getResponseCode();
    }

    @Override
    public final void onFailure(final int responseCode, final String errorCode, final byte[] body) {
        // Failures go straight through the cooked delegate to the wrapped callback, with no
        // decompression step.
        new CookedResponseDelegate(delegate).onFailure(responseCode, errorCode, body);
    }

    /**
     * Rewrites a JSON body so that each gzipped base64 pair becomes a plain "data" pair, then
     * forwards the new body; any error during the rewrite is reported as "Can't parse JSON".
     */
    public final static class GzipBase64Delegate extends BaseResponseHandler {

        /**
         * Both keys include their quote characters, because isGzipKey compares them with the raw
         * key span byte for byte: 21 bytes for the gzip key and 6 for the data key.
         */
        private static final byte[] GZIP_KEY = ByteCodec.encode("\"base64_gzipped_data\"");
        private static final byte[] DATA_KEY = ByteCodec.encode("\"data\"");

        public GzipBase64Delegate(ResponseCallback delegate) {
            super(delegate);
        }

        @Override
        public final void handleSuccess(final int responseCode, final HttpHeader[] headers, final byte[] body) {
            final JsonPairScanner pairs = new JsonPairScanner(body);
            try {
                // 先に１パース目として伸長後のデータ長を求める
                final int[] outputLen = { body.length };
                // Decoded bytes are kept by value offset, so the second pass gets them without
                // decoding again; this relies on both passes reporting the same offsets for the
                // same body.
                final SparseArray<byte[]> gzippedData = new SparseArray<>();
                pairs.parse(new JsonPairScanner.PairHandler() {
                    @Override
                    public final void onPair(byte[] raw, int keyStart, int keyEnd, int valueStart, int valueEnd, int depth) {
                        if (isGzipKey(raw, keyStart, keyEnd, depth)) {
                            byte[] gz = extractGzipData(raw, valueStart, valueEnd);
                            int outLen = GzipInflater.readUncompressedSize(gz);
                            // Throwing here stops the parse and reaches the outer catch, so one
                            // unreadable pair fails the whole response.
                            if (gz == null || outLen == -1) {
                                throw new IllegalArgumentException("Cannot get gunzipped data length");
                            } else {
                                outputLen[0] -= keyEnd - keyStart;
                                outputLen[0] += DATA_KEY.length;
                                outputLen[0] -= valueEnd - valueStart;
                                outputLen[0] += outLen;

                                gzippedData.put(valueStart, gz);
                            }
                        }
                    }
                });

                // Second pass: copy the body, replacing each gzipped pair with its inflated "data" pair
                final byte[] outBuffer = new byte[outputLen[0]];
                // One-element arrays let the anonymous handler update the write position (outCur)
                // and the end of the last replaced value in body (lastCur).
                final int[] outCur = { 0 };
                final int[] lastCur = { 0 };
                pairs.parse(new JsonPairScanner.PairHandler() {
                    @Override
                    public final void onPair(byte[] raw, int keyStart, int keyEnd, int valueStart, int valueEnd, int depth) {
                        if (!isGzipKey(raw, keyStart, keyEnd, depth)) {
                            return;
                        }

                        try {
                            // gzip まで出力
                            appendBytes(outBuffer, outCur, raw, lastCur[0], keyStart); // head
                            appendBytes(outBuffer, outCur, DATA_KEY, 0, DATA_KEY.length); // key
                            // Whatever lies between key and value, such as the colon and any
                            // whitespace, is kept as it was.
                            appendBytes(outBuffer, outCur, raw, keyEnd, valueStart); // separator
                            // The inflated bytes are written without quotes, so the new "data"
                            // value is whatever text the gzip payload holds.
                            inflateGzipData(outBuffer, outCur, gzippedData.get(valueStart)); // value
                        } catch (IOException ex) {
                            // PairHandler cannot throw checked exceptions, so the IOException is
                            // wrapped; the outer catch turns it into the error message.
                            throw new RuntimeException(ex);
                        }

                        // Later head copies start after this value, so the original quoted base64
                        // text is never copied.
                        lastCur[0] = valueEnd;
                    }
                });

                // tail
                appendBytes(outBuffer, outCur, body, lastCur[0], body.length);

                // The new body is forwarded with the original status code and headers.
                forwarder.onSuccess(responseCode, headers, outBuffer);
            } catch (final Exception error) {
                // Any failure in either pass, including a buffer overflow, sends an error message
                // instead of the original body.
                ResponseSender.respondWithMessage(forwarder, "Can't parse JSON");
            }
        }

        /**
         * Copies src[start, end) to the write position and advances it. With an output length of
         * 100, a position of 95 and a length of 10, it throws because 105 > 100, so a size
         * mismatch with the first pass surfaces as an IOException and not as an out-of-bounds
         * write.
         */
        private static void appendBytes(byte[] out, int[] inOutCur, byte[] src, int start, int end) throws IOException {
            final int len = end - start;
            if (inOutCur[0] + len > out.length) {
                throw new IOException("Buffer overflow: " + out.length + " < " + (inOutCur[0] + len));
            }
            System.arraycopy(src, start, out, inOutCur[0], len);
            inOutCur[0] += len;
        }

        @Override
        public final void handleFailure(final int responseCode, final String errorCode, final byte[] body) {
            forwarder.onFailure(responseCode, errorCode, body);
        }

        private static boolean isGzipKey(byte[] raw, int keyStart, int keyEnd, int depth) {
            // Only keys reported at depth 3 can match; a length check comes before the byte
            // comparison.
            if (depth != 3 || GZIP_KEY.length != keyEnd - keyStart) {
                return false;
            }
            for (int i = 0; i < GZIP_KEY.length; i++) {
                if (GZIP_KEY[i] != raw[keyStart + i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @return null if failed
         */
        private static byte[] extractGzipData(byte[] raw, int valueStart, int valueEnd) {
            byte[] data = null;

            // "..." で囲まれているはず
            if (raw[valueStart] == '"' && raw[valueEnd - 1] == '"') {
                valueStart++;
                valueEnd--;

                data = EncodingUtils.decodeBase64(raw, valueStart, valueEnd - valueStart);

                // An empty decode result is treated as failure, the same as a value that is not
                // quoted.
                if (data.length == 0) {
                    data = null;
                }
            }

            return data;
        }

        /**
         * 展開したデータは直接出力に入れる
         *
         * @param out       buffer 出力先
         * @param outCur    buffer 現在書き込み位置。終端+1
         * @param gz        圧縮されたデータ
         * @throws IOException if gz is null or cannot be inflated into out
         */
        private static void inflateGzipData(byte[] out, int[] outCur, byte[] gz) throws IOException {
            if (gz == null) {
                throw new IOException("May logic error: gzipped data not found");
            }

            // outCur is passed in so that the inflated bytes land at the current write position in
            // out.
            GzipInflater.inflateInto(out, outCur, gz);
        }
    }
}
