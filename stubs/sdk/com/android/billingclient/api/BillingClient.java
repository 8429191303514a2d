// Stand-in for Google Play Billing: the store app's billing service can't run here. Answers from BillingStandIn
// (catalog and owned purchases, unpaid unless a test says otherwise) and calls back on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * No store or purchase screen exists here: each answer is worked out from BillingStandIn, and
 * callbacks are posted to the main looper and dropped if endConnection has run by then. newBuilder
 * ignores its context, and build requires only a listener, whereas Play Billing also rejects a
 * builder on which enablePendingPurchases was not called; here that call does nothing.
 * launchBillingFlow shows no UI: with BillingStandIn.paid false the listener gets USER_CANCELED
 * and null purchases, otherwise a newly granted purchase. onBillingServiceDisconnected is never
 * called, since the connection cannot drop.
 */
public final class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0, USER_CANCELED = 1, SERVICE_UNAVAILABLE = 2, BILLING_UNAVAILABLE = 3,
			ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
		private BillingResponseCode() {}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp", SUBS = "subs";
		private SkuType() {}
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;
		public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
		public Builder enablePendingPurchases() { return this; }

		public BillingClient build() {
			if (listener == null)
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private boolean connected;

	private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

	public static Builder newBuilder(Context context) { return new Builder(); }

	public void startConnection(BillingClientStateListener l) {
		connected = true;
		BillingResult r = status();
		post(() -> l.onBillingSetupFinished(r));
	}

	/** A closed client delivers nothing more. */
	public void endConnection() { connected = false; }

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult r = status();
		SkuDetails d = params.skuDetails;
		if (r.getResponseCode() != BillingResponseCode.OK)
			return r;
		if (activity == null || d == null)
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "activity and SkuDetails are required");
		if (!BillingStandIn.catalog.containsKey(d.getSku()))
			return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "not on sale: " + d.getSku());
		if (params.oldToken != null && !BillingStandIn.owned.containsKey(params.oldToken))
			return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "the replaced subscription is not owned");
		for (Purchase p : BillingStandIn.owned.values())
			if (p.getSkus().contains(d.getSku()))
				return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned: " + d.getSku());
		boolean paid = BillingStandIn.paid;
		post(() -> {
			if (!paid) {
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null);
				return;
			}
			if (params.oldToken != null)
				BillingStandIn.owned.remove(params.oldToken);
			listener.onPurchasesUpdated(r, Collections.singletonList(BillingStandIn.grant(d.getSku())));
		});
		return r;
	}

	public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
		BillingResult r = status();
		List<Purchase> list = new ArrayList<>();
		if (r.getResponseCode() == BillingResponseCode.OK)
			for (Purchase p : BillingStandIn.owned.values())
				if (p.type().equals(type))
					list.add(p);
		post(() -> l.onQueryPurchasesResponse(r, list));
	}

	/** SKUs not in the catalog (or of another type) are left out; none found answers ITEM_UNAVAILABLE. */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
		BillingResult r = status();
		List<SkuDetails> list = new ArrayList<>();
		if (r.getResponseCode() == BillingResponseCode.OK) {
			if (params.type == null || params.skus == null)
				r = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "type and SKU list are required");
			else {
				for (String sku : params.skus) {
					SkuDetails d = BillingStandIn.catalog.get(sku);
					if (d != null && d.getType().equals(params.type))
						list.add(d);
				}
				if (list.isEmpty())
					r = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "not on sale: " + params.skus);
			}
		}
		BillingResult result = r;
		post(() -> l.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? list : null));
	}

	/** Marks the owned purchase acknowledged (its JSON is re-signed). */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
		BillingResult r = status();
		Purchase p = BillingStandIn.owned.get(params.token);
		if (r.getResponseCode() == BillingResponseCode.OK) {
			if (p == null)
				r = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned: " + params.token);
			else try {
				BillingStandIn.store(new JSONObject(p.getOriginalJson()).put("acknowledged", true));
			} catch (Exception e) {
				r = new BillingResult(BillingResponseCode.ERROR, e.toString());
			}
		}
		BillingResult result = r;
		post(() -> l.onAcknowledgePurchaseResponse(result));
	}

	/** Removes the purchase from the owned ones, so it can be bought again. */
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
		BillingResult r = status();
		if (r.getResponseCode() == BillingResponseCode.OK && BillingStandIn.owned.remove(params.token) == null)
			r = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned: " + params.token);
		BillingResult result = r;
		post(() -> l.onConsumeResponse(result, params.token));
	}

	private BillingResult status() {
		if (!connected)
			return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "not connected");
		int code = BillingStandIn.failCode;
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "BillingStandIn.failCode");
	}

	private void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connected)
				r.run();
		});
	}
}
