/*
 * Indexes billing-library Purchase objects by their SKU so callers can list which SKUs have
 * purchases.
 */
package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PurchaseMap {
    Map<String, Purchase> purchasesBySku = new HashMap<>();

    /**
     * When two purchases share a SKU, the later one in the list replaces the earlier one.
     */
    public PurchaseMap(List<Purchase> list) {
        for (Purchase purchase : list) {
            this.purchasesBySku.put(purchase.getSku(), purchase);
        }
    }

    /**
     * Returns a new list on each call, so callers can modify it without touching the map; the
     * order follows the HashMap and is not fixed.
     */
    public final List<String> getSkus() {
        return new ArrayList<>(this.purchasesBySku.keySet());
    }
}
