// Stand-in for Google Play Billing: the store app's billing service can't run here.
// A purchase is its JSON (orderId, productId, type, purchaseTime, purchaseState 1 = purchased, purchaseToken,
// quantity, acknowledged) and the signature over it; BillingStandIn makes them.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
	private final String json, signature;
	private final JSONObject o;

	public Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		o = new JSONObject(json);
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(o.optString("productId"));
		return skus;
	}

	public int getPurchaseState() { return o.optInt("purchaseState"); }
	public String getOriginalJson() { return json; }
	public String getSignature() { return signature; }
	public String getPurchaseToken() { return o.optString("purchaseToken"); }
	public String getOrderId() { return o.optString("orderId"); }
	public int getQuantity() { return o.optInt("quantity", 1); }
	String type() { return o.optString("type", BillingClient.SkuType.INAPP); }
}
