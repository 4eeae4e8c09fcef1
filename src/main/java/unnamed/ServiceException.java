/*
 * Checked exception that carries only an optional message and adds no fields beyond a fixed
 * serialVersionUID.
 */
package unnamed;

public final class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * constructor
     */
    public ServiceException() {
    }

    /**
     * constructor
     *
     * @param message Message
     */
    public ServiceException(String message) {
        super(message);
    }
}
