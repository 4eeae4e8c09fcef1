package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UTF-8 text to bytes and back, and joins of numbers.
 */
public final class ByteCodec {
	public static final byte[] EMPTY = new byte[0];

	private ByteCodec() {
	}

	public static String decode(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] encode(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Decimal numbers with the separator between them; {1, 2} with "," gives "1,2".
	 */
	public static String join(int[] values, String separator) {
		return join(Arrays.stream(values).asLongStream().toArray(), separator);
	}

	public static String join(long[] values, String separator) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				joined.append(separator);
			}
			joined.append(values[i]);
		}
		return joined.toString();
	}
}
