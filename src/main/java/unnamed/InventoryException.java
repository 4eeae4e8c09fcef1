package unnamed;

/**
 * A billing step failed after its error had been sent to the callback; callers only stop.
 */
final class InventoryException extends Exception {
    InventoryException(final String message) {
        super(message);
    }
}
