package unnamed;

/**
 * The purchase flow ended without a purchase; its error has already been sent to the callback.
 */
final class PurchaseFlowException extends Exception {
    PurchaseFlowException(final String message) {
        super(message);
    }
}
