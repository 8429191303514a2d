// Stand-in for Google Play Billing: the store app's billing service can't run here. This holder plays the Play
// account (catalog, owned purchases); it answers unpaid and only test code may set paid.
package com.android.billingclient.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BillingStandIn {
	/** false: purchase flows end USER_CANCELED; true: they end with a new owned purchase. */
	/** Set by test code alone (TestPaid, under src/test). */
	static boolean paid;
	/** Non-zero: every call answers this BillingResponseCode. */
	public static int failCode;
	/** Signs the purchase JSON (SHA1withRSA, Base64); null gives an empty signature. */
	public static PrivateKey signer;
	/** Products on sale, by SKU. */
	public static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
	/** Owned purchases, by purchase token. */
	public static final Map<String, Purchase> owned = new LinkedHashMap<>();
	private static int orders;

	private BillingStandIn() {}

	public static void reset() {
		paid = false;
		failCode = 0;
		signer = null;
		catalog.clear();
		owned.clear();
		orders = 0;
	}

	/** Makes the catalog SKU owned (unacknowledged) and returns the signed purchase. */
	public static Purchase grant(String sku) {
		SkuDetails details = catalog.get(sku);
		if (details == null)
			throw new IllegalArgumentException("not in the catalog: " + sku);
		int n = ++orders;
		try {
			return store(new JSONObject().put("orderId", "GPA.STANDIN-" + n).put("productId", sku)
				.put("type", details.getType()).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 1)
				.put("purchaseToken", "token-" + n).put("quantity", 1).put("acknowledged", false));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Signs the JSON and keeps the purchase as owned under its token (replacing an earlier version). */
	static Purchase store(JSONObject o) throws Exception {
		String json = o.toString(), signature = "";
		if (signer != null) {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(signer);
			s.update(json.getBytes(StandardCharsets.UTF_8));
			signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		}
		Purchase p = new Purchase(json, signature);
		owned.put(p.getPurchaseToken(), p);
		return p;
	}
}
