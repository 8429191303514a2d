// Stand-in for the ONE store service side (ONE store IAP SDK): not served; billing. The state PurchaseClient
// answers from, and the payment screen. Only test code sets these fields (paid stays false in main code).
package com.onestore.iap.api;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OneStoreStandIn {
	public static final String ACTION_PURCHASE = "com.onestore.iap.api.standin.PURCHASE";
	public static final String ACTION_UPDATE = "com.onestore.iap.api.standin.UPDATE";

	/** The payment screen charges only when set; otherwise the user cancels. */
	/** Set by test code alone (TestPaid, under src/test). */
	static boolean paid;
	/** connect() answers onErrorNeedUpdateException. */
	public static boolean needUpdate;
	/** null: billing supported; else the error every call answers (e.g. RESULT_BILLING_UNAVAILABLE). */
	public static IapResult billingError;
	/** Products by id. */
	public static final Map<String, ProductDetail> catalog = new LinkedHashMap<>();
	/** Owned purchases by purchase id. */
	public static final Map<String, PurchaseData> owned = new LinkedHashMap<>();
	private static int serial;

	private OneStoreStandIn() {
	}

	public static void reset() {
		paid = needUpdate = false;
		billingError = null;
		catalog.clear();
		owned.clear();
	}

	static String typeOf(String productId) {
		final ProductDetail p = catalog.get(productId);
		return p == null ? IapEnum.ProductType.IN_APP.getType() : p.getType();
	}

	/**
	 * Plays the payment screen for an intent launchPurchaseFlowAsync started: unknown product →
	 * RESULT_ITEM_UNAVAILABLE, owned → RESULT_ITEM_ALREADY_OWNED, not paid → RESULT_USER_CANCELED, paid → a
	 * new owned purchase. The result (always RESULT_OK, the outcome in the data) goes back as the activity result.
	 */
	public static Instrumentation.ActivityResult answer(Intent request) {
		final String id = request.getStringExtra("productId");
		IapResult result = paid ? IapResult.RESULT_OK : IapResult.RESULT_USER_CANCELED;
		for (final PurchaseData d : owned.values())
			if (d.getProductId().equals(id))
				result = IapResult.RESULT_ITEM_ALREADY_OWNED;
		if (!catalog.containsKey(id))
			result = IapResult.RESULT_ITEM_UNAVAILABLE;
		final Intent data = new Intent().putExtra("requestCode", request.getIntExtra("requestCode", -1))
				.putExtra("responseCode", result.name());
		if (result == IapResult.RESULT_OK) {
			++serial;
			final Map<String, Object> m = new LinkedHashMap<>();
			m.put("orderId", "ONESTORE-ORDER-" + serial);
			m.put("packageName", request.getStringExtra("packageName"));
			m.put("productId", id);
			m.put("purchaseTime", System.currentTimeMillis());
			m.put("purchaseState", 0);
			m.put("recurringState", 0);
			m.put("purchaseId", "ONESTORE-PURCHASE-" + serial);
			m.put("developerPayload", request.getStringExtra("developerPayload"));
			final PurchaseData purchase = PurchaseData.fromJson(new JSONObject(m).toString());
			owned.put(purchase.getPurchaseId(), purchase);
			data.putExtra("purchaseData", purchase.getPurchaseData());
		}
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}
}
