package unnamed;

/**
 * The ad network's client could not be built from the stored credentials.
 */
public final class CredentialsException extends Exception {
    public CredentialsException(String message) {
        super(message);
    }
}
