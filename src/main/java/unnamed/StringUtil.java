package unnamed;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The values with the separator between them, as they are (no URL-encoding).
     */
    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }
}
