package unnamed;

/**
 * Simple recursive-descent JSON pair extractor.
 * Walks the whole document and emits every "key": value pair it encounters via
 * a PairHandler callback.
 *
 * Key offsets cover the string literal bytes with their quotes included.
 */
public final class JsonPairScanner {

    /** Element-level callback. */
    public interface PairHandler {
        /**
         * Called when a "key": value pair is found.
         *
         * @param data   the full JSON document bytes
         * @param keyStart / keyEnd   byte offsets of the key (including quotes)
         * @param valStart / valEnd   byte offsets of the value
         * @param depth              nesting depth of the enclosing object (1 for the outermost object)
         */
        void onPair(byte[] data, int keyStart, int keyEnd, int valStart, int valEnd, int depth);
    }

    /**
     * Next byte to read. Every helper puts it back where it started when it fails, so the next
     * alternative can be tried from the same spot.
     */
    int position;
    /**
     * Count of objects open at the moment; arrays leave it unchanged. The outermost object is 1.
     */
    int depth;
    private final byte[] data;

    public JsonPairScanner(byte[] data) { this.data = data; }

    /** Walk the whole document. */
    public final boolean parse(PairHandler handler) {
        // Both are reset here, so the same scanner can parse its data again.
        position = 0;
        depth = 0;
        skipWhitespace();
        if (!parseValue(handler)) return false;
        skipWhitespace();
        // Succeeds only when one value is followed by nothing but whitespace, because byteAt
        // yields 0 past the end.
        return byteAt(position) == 0;
    }

    // ---- token helpers -------------------------------------------------------

    private void skipWhitespace() {
        for (;;) {
            byte b = byteAt(position);
            if (b != ' ' && b != '\t' && b != '\r' && b != '\n') break;
            ++position;
        }
    }

    /**
     * Tries the literals, then object, array, number and string, in that order. If none matches,
     * position goes back to start. A pair is reported only after its value is scanned, so inner
     * pairs reach the handler before the pair that encloses them.
     */
    private boolean parseValue(PairHandler handler) {
        int start = position;

        // "false"
        if (match("false")) return true;
        // "null"
        if (match("null")) return true;
        // "true"
        if (match("true")) return true;

        // { object }
        if (expect(handler, '{')) {
            ++depth;
            // False means the object may be empty, which is still accepted if '}' follows. A comma
            // must be followed by a member, so a trailing comma fails the object.
            boolean hasMembers = parseMember(handler);
            if (hasMembers) {
                while (expect(handler, ',')) {
                    if (!parseMember(handler)) {
                        position = start;
                        return false;
                    }
                }
            }
            if (!expect(handler, '}')) {
                position = start;
                return false;
            }
            --depth;
            return true;
        }

        // [ array ]
        if (expect(handler, '[')) {
            // False here means an empty array, which is still accepted if ']' follows. A trailing
            // comma fails the array.
            boolean hasElements = parseValue(handler);
            if (hasElements) {
                while (expect(handler, ',')) {
                    if (!parseValue(handler)) {
                        position = start;
                        return false;
                    }
                }
            }
            if (!expect(handler, ']')) {
                position = start;
                return false;
            }
            return true;
        }

        // number; on failure fall through to the string alternative
        number:
        {
            // Optional minus, then a lone 0 or a digit run that starts with 1-9, then an optional
            // fraction and exponent. For example, -12.5e+3 uses all eight bytes. In 01 only the 0
            // is taken. On a miss, position returns to numberStart and the string branch is tried.
            int numberStart = position;
            if (byteAt(position) == '-') ++position;
            byte c = byteAt(position++);
            if (c != '0') {
                if (!('1' <= c && c <= '9')) { position = numberStart; break number; }
                while (isDigit(byteAt(position))) ++position;
            }
            if (byteAt(position) == '.') {
                ++position;
                if (!isDigit(byteAt(position++))) { position = numberStart; break number; }
                while (isDigit(byteAt(position))) ++position;
            }
            c = byteAt(position);
            if (c == 'e' || c == 'E') {
                ++position;
                c = byteAt(position);
                if (c == '-' || c == '+') ++position;
                if (!isDigit(byteAt(position++))) { position = numberStart; break number; }
                while (isDigit(byteAt(position))) ++position;
            }
            return true;
        }

        // "string"
        if (parseString(handler)) return true;

        position = start;
        return false;
    }

    private boolean parseMember(PairHandler handler) {
        int start = position;
        int keyStart = position;
        if (!parseString(handler)) {
            position = start;
            return false;
        }
        int keyEnd = position;
        if (!expect(handler, ':')) {
            position = start;
            return false;
        }
        // expect already skipped the whitespace after the colon, so valStart is the first byte of
        // the value.
        int valStart = position;
        if (!parseValue(handler)) {
            position = start;
            return false;
        }
        // With a null handler the walk only checks syntax. For object and array values, position
        // may already lie past whitespace after the closing bracket.
        if (handler != null) {
            handler.onPair(data, keyStart, keyEnd, valStart, position, depth);
        }
        return true;
    }

    private boolean parseString(PairHandler handler) {
        int start = position;
        // Returns false without moving if the first byte is not a quote.
        if (byteAt(position++) != '"') { position = start; return false; }
        for (;;) {
            int pos = position;
            byte b = byteAt(position);
            // A backslash consumes the following byte whatever it is, so \" does not close the
            // string. A 0 stops the loop, and the string then fails.
            boolean isContent = (b != 0) && (b != '"') && (b != '\\');
            if (isContent) {
                ++position;
            } else if (byteAt(position) == '\\') {
                ++position;
                if (byteAt(position++) == 0) { position = pos; break; }
            } else {
                position = pos;
                break;
            }
        }
        if (byteAt(position++) != '"') { position = start; return false; }
        return true;
    }

    /**
     * Reads outside the array, negative ones included, return 0, which every loop treats as end of
     * input. Callers therefore never check bounds.
     */
    private byte byteAt(int index) {
        if (index < 0 || index >= data.length) {
            return 0;
        }
        return data[index];
    }

    /**
     * Compares bytes with chars and skips no whitespace. A partial match such as nul restores
     * position.
     */
    private boolean match(String text) {
        int start = position;
        for (int i = 0; i < text.length(); i++) {
            if (byteAt(position) != text.charAt(i)) {
                position = start;
                return false;
            }
            ++position;
        }
        return true;
    }

    /**
     * Skips whitespace on both sides of the character. On a miss, the skipped whitespace is given
     * back as well.
     */
    private boolean expect(PairHandler handler, char expected) {
        int start = position;
        skipWhitespace();
        if (byteAt(position++) != expected) { position = start; return false; }
        skipWhitespace();
        return true;
    }

    private static boolean isDigit(byte b) { return ('0' <= b) && (b <= '9'); }
}
