// Stand-in for the in-app billing helper's Purchase: an owned item, its developer payload and
// the order JSON the store would sign.
package afw.vendor.payment.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("developerPayload", developerPayload == null ? "" : developerPayload);
        } catch (JSONException e) {
        }
        this.originalJson = json.toString();
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
