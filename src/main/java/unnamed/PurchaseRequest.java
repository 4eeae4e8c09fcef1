/*
 * Holds the product, quantity, currency and callback of one virtual-currency purchase, so that
 * BillingApi builds its body and answers from one object.
 */
package unnamed;

public class PurchaseRequest {
    private static String TAG;
    final ResponseCallback callback;
    final int currencyId;
    final int productId;
    final int quantity;

    static {
        TAG = "cv";
    }

    public PurchaseRequest(int productId, int quantity, int currencyId, ResponseCallback callback) {
        this.productId = productId;
        this.quantity = quantity;
        this.callback = callback;
        this.currencyId = currencyId;
    }
}
