/*
 * Requests the items of one normal lot for a given quantity, with no argument checks.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class NormalLotApi {
    private static final String TAG = "cs";

    private NormalLotApi() {
    }

    public static void getNormalLotItems(int lotId, int quantity, ResponseCallback callback) {
        SakashoRequest request = new SakashoRequest();
        // Example: lot 4 and quantity 10 give
        // "/v1/normal_lot_product/normal_lot_items/4?quantity=10".
        request.path = "/v1/normal_lot_product/normal_lot_items/" + lotId + "?quantity=" + quantity;
        request.send(new CookedResponseDelegate(callback));
    }
}
