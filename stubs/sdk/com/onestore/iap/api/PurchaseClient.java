// Stand-in for the ONE store IAP SDK (com.onestore.iap.api.PurchaseClient): not served; billing. Answers from
// OneStoreStandIn's state (catalog, owned purchases, billing support); listeners are called back on the main
// looper, except handlePurchaseData, which answers the purchase flow's listener at once.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers every call from OneStoreStandIn's in-process state and binds no ONE store service, so
 * onDisconnected, onErrorRemoteException and onErrorSecurityException are never called here, while
 * the SDK reports service and security failures through them; apiVersion is ignored by every call.
 */
public class PurchaseClient {
	public interface ErrorListener {
		void onError(IapResult result);
		void onErrorRemoteException();
		void onErrorSecurityException();
		void onErrorNeedUpdateException();
	}

	public interface ServiceConnectionListener {
		void onConnected();
		void onDisconnected();
		void onErrorNeedUpdateException();
	}

	public interface BillingSupportedListener extends ErrorListener { void onSuccess(); }
	public interface ConsumeListener extends ErrorListener { void onSuccess(PurchaseData data); }
	public interface PurchaseFlowListener extends ErrorListener { void onSuccess(PurchaseData data); }
	public interface QueryProductsListener extends ErrorListener { void onSuccess(List<ProductDetail> products); }
	public interface QueryPurchaseListener extends ErrorListener {
		void onSuccess(List<PurchaseData> purchases, String continuationKey);
	}

	private boolean connected;
	private final Map<Integer, PurchaseFlowListener> flows = new HashMap<>();

	/**
	 * Both arguments are ignored, so no purchase is checked against the public key here, while the
	 * SDK uses that key to verify purchase signatures.
	 */
	public PurchaseClient(Context context, String base64PublicKey) {
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private IapResult serviceError() {
		return connected ? OneStoreStandIn.billingError : IapResult.RESULT_SERVICE_UNAVAILABLE;
	}

	/** Runs work on the main looper unless the service state answers the call with an error. */
	private void answer(final ErrorListener l, final Runnable work) {
		post(() -> {
			final IapResult error = serviceError();
			if (error != null)
				l.onError(error);
			else
				work.run();
		});
	}

	private static boolean ofType(String wanted, String type) {
		return IapEnum.ProductType.ALL.getType().equals(wanted) || wanted.equals(type);
	}

	public void connect(final ServiceConnectionListener l) {
		post(() -> {
			if (OneStoreStandIn.needUpdate)
				l.onErrorNeedUpdateException();
			else {
				connected = true;
				l.onConnected();
			}
		});
	}

	public void terminate() {
		connected = false;
		flows.clear();
	}

	public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener l) {
		answer(l, l::onSuccess);
	}

	public void queryProductsAsync(int apiVersion, final ArrayList<String> productIds, final String productType,
								   final QueryProductsListener l) {
		answer(l, () -> {
			final List<ProductDetail> found = new ArrayList<>();
			for (final String id : productIds) {
				final ProductDetail p = OneStoreStandIn.catalog.get(id);
				if (p != null && ofType(productType, p.getType()))
					found.add(p);
			}
			if (found.isEmpty())
				l.onError(IapResult.RESULT_ITEM_UNAVAILABLE);
			else
				l.onSuccess(found);
		});
	}

	/** All owned purchases of one product type, in one answer (no continuation key). */
	public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener l) {
		answer(l, () -> {
			final List<PurchaseData> list = new ArrayList<>();
			for (final PurchaseData d : OneStoreStandIn.owned.values())
				if (ofType(productType, OneStoreStandIn.typeOf(d.getProductId())))
					list.add(d);
			l.onSuccess(list, null);
		});
	}

	public void consumeAsync(int apiVersion, final PurchaseData data, final ConsumeListener l) {
		answer(l, () -> {
			if (OneStoreStandIn.owned.remove(data.getPurchaseId()) != null)
				l.onSuccess(data);
			else
				l.onError(IapResult.RESULT_ITEM_NOT_OWNED);
		});
	}

	/** Starts the payment screen (OneStoreStandIn.ACTION_PURCHASE) for a result; OneStoreStandIn.answer plays it. */
	public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
										String productName, String productType, String developerPayload,
										String gameUserId, boolean promotionApplicable, final PurchaseFlowListener l) {
		final IapResult error = serviceError();
		if (error != null) {
			post(() -> l.onError(error));
			return;
		}
		flows.put(requestCode, l);
		activity.startActivityForResult(new Intent(OneStoreStandIn.ACTION_PURCHASE)
				.putExtra("requestCode", requestCode).putExtra("productId", productId)
				.putExtra("developerPayload", developerPayload).putExtra("packageName", activity.getPackageName()),
				requestCode);
	}

	/** Reads the payment screen's result and answers that flow's listener before returning. */
	public boolean handlePurchaseData(Intent data) {
		final PurchaseFlowListener l = data == null ? null : flows.remove(data.getIntExtra("requestCode", -1));
		if (l == null)
			return false;
		final IapResult result = IapResult.valueOf(data.getStringExtra("responseCode"));
		if (result == IapResult.RESULT_OK)
			l.onSuccess(PurchaseData.fromJson(data.getStringExtra("purchaseData")));
		else
			l.onError(result);
		return true;
	}

	/** Opens the ONE store install/update screen (OneStoreStandIn.ACTION_UPDATE). */
	public static void launchUpdateOrInstallFlow(Activity activity) {
		activity.startActivity(new Intent(OneStoreStandIn.ACTION_UPDATE));
	}
}
