package unnamed;

/**
 * Holds one purchase's arguments. All fields are final and set once in the constructor.
 */
public class PurchaseRequest {
    private static String TAG;
    final ResponseCallback callback;
    final int currencyId;
    final int productId;
    final int quantity;

    static {
        TAG = "cv";
    }

    public PurchaseRequest(int productId2, int quantity2, int currencyId2, ResponseCallback callback2) {
        this.productId = productId2;
        this.quantity = quantity2;
        this.callback = callback2;
        this.currencyId = currencyId2;
    }
}
