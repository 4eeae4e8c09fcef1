package unnamed;

/**
 * Exception that carries a code string next to its message.
 */
public final class CodedException extends Exception {

    // region Fields
    String code;
    // endregion

    // region Constructor
    public CodedException(final String message, final String code) {
        super(message);
        this.code = code;
    }
    // endregion
}
