// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here. Answers from
// AmazonStandIn (catalog, user and receipts, unpaid unless a test says otherwise) and calls the registered
// listener back on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
	/**
	 * Always false in this stub, unlike Amazon's IAP library, where it is true when the app runs
	 * in sandbox mode under App Tester.
	 */
	public static final boolean IS_SANDBOX_MODE = false;

	private static PurchasingListener listener;

	private PurchasingService() {}

	/**
	 * The context is ignored in this stub and only the listener is kept, whereas Amazon's service
	 * uses the context to reach the Appstore app.
	 */
	public static void registerListener(Context context, PurchasingListener l) { listener = l; }

	/** Catalog SKUs come back as product data, the others as unavailable. */
	public static RequestId getProductData(Set<String> skus) {
		PurchasingListener l = listener();
		Map<String, Product> found = new HashMap<>();
		Set<String> unavailable = new HashSet<>();
		for (String sku : skus) {
			Product p = AmazonStandIn.catalog.get(sku);
			if (p != null)
				found.put(sku, p);
			else
				unavailable.add(sku);
		}
		ProductDataResponse r = new ProductDataResponse(found, unavailable);
		post(() -> l.onProductDataResponse(r));
		return new RequestId();
	}

	/** Unpaid answers FAILED; an owned entitlement or subscription ALREADY_PURCHASED. */
	public static RequestId purchase(String sku) {
		PurchasingListener l = listener();
		RequestId id = new RequestId();
		UserData user = user();
		Product p = AmazonStandIn.catalog.get(sku);
		Receipt receipt = null;
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		// The outcome is decided at once from AmazonStandIn in this stub, with no Appstore
		// purchase screen shown to the user as Amazon's service does.
		if (p == null)
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (user == null || !AmazonStandIn.paid)
			status = PurchaseResponse.RequestStatus.FAILED;
		else if (p.getProductType() != ProductType.CONSUMABLE && owns(sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else
			receipt = AmazonStandIn.grant(sku);
		PurchaseResponse r = new PurchaseResponse(id, user, receipt, status);
		post(() -> l.onPurchaseResponse(r));
		return id;
	}

	/** Pages through the receipts not yet listed since the last reset. */
	public static RequestId getPurchaseUpdates(boolean reset) {
		PurchasingListener l = listener();
		RequestId id = new RequestId();
		UserData user = user();
		List<Receipt> page = new ArrayList<>();
		boolean more = false;
		if (user != null) {
			if (reset)
				AmazonStandIn.listed.clear();
			for (Receipt receipt : AmazonStandIn.owned) {
				if (AmazonStandIn.listed.contains(receipt.getReceiptId()))
					continue;
				if (page.size() >= Math.max(1, AmazonStandIn.pageSize)) {
					more = true;
					break;
				}
				page.add(receipt);
			}
			for (Receipt receipt : page)
				AmazonStandIn.listed.add(receipt.getReceiptId());
		}
		PurchaseUpdatesResponse r = new PurchaseUpdatesResponse(id, user, page, more, user != null
			? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.FAILED);
		post(() -> l.onPurchaseUpdatesResponse(r));
		return id;
	}

	/** Records the fulfilment; a fulfilled consumable is no longer owned. */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
		if (receiptId == null || receiptId.isEmpty() || result == null)
			throw new IllegalArgumentException("receiptId and result are required");
		for (Iterator<Receipt> it = AmazonStandIn.owned.iterator(); it.hasNext(); ) {
			Receipt receipt = it.next();
			if (!receipt.getReceiptId().equals(receiptId))
				continue;
			AmazonStandIn.fulfilled.add(receiptId);
			Product p = AmazonStandIn.catalog.get(receipt.getSku());
			if (p != null && p.getProductType() == ProductType.CONSUMABLE)
				it.remove();
			return;
		}
	}

	private static boolean owns(String sku) {
		for (Receipt receipt : AmazonStandIn.owned)
			if (receipt.getSku().equals(sku) && !receipt.isCanceled())
				return true;
		return false;
	}

	private static UserData user() { return AmazonStandIn.userId == null ? null : new UserData(AmazonStandIn.userId); }

	private static PurchasingListener listener() {
		if (listener == null)
			throw new IllegalStateException("registerListener first");
		return listener;
	}

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
