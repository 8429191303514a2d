// Stand-in for the ONE store IAP SDK (com.onestore.iap.api): not served; billing. A purchase; purchaseData
// holds its JSON (the receipt).
package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchases read by fromJson get an empty signature here, while ONE store purchases carry the
 * store's signature of their JSON.
 */
public class PurchaseData {
	private String orderId, packageName, productId, purchaseId, developerPayload, signature, purchaseData;
	private long purchaseTime;
	private int purchaseState, recurringState;

	public static Builder builder() {
		return new Builder();
	}

	/** Parses purchase JSON as the payment screen and OneStoreStandIn write it. */
	static PurchaseData fromJson(String json) {
		try {
			final JSONObject jo = new JSONObject(json);
			return builder().orderId(jo.optString("orderId")).packageName(jo.optString("packageName"))
					.productId(jo.optString("productId")).purchaseTime(jo.optLong("purchaseTime"))
					.purchaseState(jo.optInt("purchaseState")).recurringState(jo.optInt("recurringState"))
					.purchaseId(jo.optString("purchaseId")).developerPayload(jo.optString("developerPayload"))
					.signature("").purchaseData(json).build();
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad purchase data: " + json, e);
		}
	}

	public String getOrderId() { return orderId; }
	public String getProductId() { return productId; }
	public String getPurchaseId() { return purchaseId; }
	public String getPurchaseData() { return purchaseData; }

	public static class Builder {
		private final PurchaseData d = new PurchaseData();

		public Builder orderId(String v) { d.orderId = v; return this; }
		public Builder packageName(String v) { d.packageName = v; return this; }
		public Builder productId(String v) { d.productId = v; return this; }
		public Builder purchaseTime(long v) { d.purchaseTime = v; return this; }
		public Builder purchaseState(int v) { d.purchaseState = v; return this; }
		public Builder recurringState(int v) { d.recurringState = v; return this; }
		public Builder purchaseId(String v) { d.purchaseId = v; return this; }
		public Builder developerPayload(String v) { d.developerPayload = v; return this; }
		public Builder signature(String v) { d.signature = v; return this; }
		public Builder purchaseData(String v) { d.purchaseData = v; return this; }
		public PurchaseData build() { return d; }
	}
}
