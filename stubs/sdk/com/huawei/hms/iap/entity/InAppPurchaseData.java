// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase parsed from its JSON (the receipt). */
public class InAppPurchaseData {
	private final String orderID, productId, purchaseToken;

	public InAppPurchaseData(String json) throws JSONException {
		final JSONObject jo = new JSONObject(json);
		orderID = jo.optString("orderId");
		productId = jo.getString("productId");
		purchaseToken = jo.getString("purchaseToken");
	}

	public String getOrderID() { return orderID; }
	public String getProductId() { return productId; }
	public String getPurchaseToken() { return purchaseToken; }
}
