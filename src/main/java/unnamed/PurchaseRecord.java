package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item bought through the in-app billing service, read from the purchase data the service
 * signs. originalJson and signature are kept as they came, for the server to check.
 */
public final class PurchaseRecord {
    final String itemType;
    final String sku;
    final String developerPayload;
    final String token;
    final String originalJson;
    final String signature;

    public PurchaseRecord(String itemType, String json, String signature) throws JSONException {
        JSONObject data = new JSONObject(json);
        this.itemType = itemType;
        this.sku = data.getString("productId");
        this.developerPayload = data.optString("developerPayload");
        this.token = data.optString("token", data.optString("purchaseToken"));
        this.originalJson = json;
        this.signature = signature;
    }
}
