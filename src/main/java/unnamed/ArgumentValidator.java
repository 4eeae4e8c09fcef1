/*
 * Static guards that throw IllegalArgumentException when a string or array argument is null or
 * empty; callers such as the multiplay request builders catch that exception and turn it into an
 * INVALID_ARGUMENT error response instead of sending a request.
 */
package unnamed;

public final class ArgumentValidator {

    /**
     * Only null is rejected here, so an empty array passes; use the NonEmpty variants to also
     * reject length zero.
     */
    public static void checkNotNullStringArray(final String[] array) {
        if (array == null) {
            throw new IllegalArgumentException("string array validate error, String[] is null");
        }
    }

    public static void checkNotNullIntArray(final int[] array) {
        if (array == null) {
            throw new IllegalArgumentException("int array validate error, int[] is null");
        }
    }

    public static void checkNonEmptyString(final String string) {
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("string validate error");
        }
    }

    public static void checkNonEmptyStringArray(final String[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("string array validate error");
        }
        // Each element must also be non-null and non-empty, e.g. {"a", ""} fails on the second
        // entry.
        for (int i = 0; i < array.length; i++) {
            checkNonEmptyString(array[i]);
        }
    }

    public static void checkNonEmptyIntArray(final int[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("int array validate error");
        }
    }

    public static void checkNonEmptyLongArray(final long[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("long array validate error");
        }
    }

    public static void checkNonEmptyObjectArray(final Object[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("object array validate error");
        }
    }
}
