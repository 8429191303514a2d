// Stand-in for Google Play Billing: the store app's billing service can't run here.
// A catalog entry, built by tests from JSON: productId, type ("inapp"/"subs"), title, description, price,
// price_currency_code, iconUrl.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	private final JSONObject o;

	public SkuDetails(String json) throws JSONException { o = new JSONObject(json); }
	public String getSku() { return o.optString("productId"); }
	public String getType() { return o.optString("type", BillingClient.SkuType.INAPP); }
	public String getTitle() { return o.optString("title"); }
	public String getDescription() { return o.optString("description"); }
	public String getPrice() { return o.optString("price"); }
	public String getPriceCurrencyCode() { return o.optString("price_currency_code"); }
	public String getIconUrl() { return o.optString("iconUrl"); }
}
