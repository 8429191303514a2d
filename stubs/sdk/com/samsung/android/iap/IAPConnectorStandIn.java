// Stand-in for the Galaxy Store's IAP service and payment screen (Samsung IAP): not served; billing. A test binds
// an instance as the store's service (SERVICE) and installs storePackage(); the static fields are the store's
// state. Only test code sets them (paid stays false in main code). Bundles use the keys samsung.KDStore reads.
package com.samsung.android.iap;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class IAPConnectorStandIn extends IAPConnector.Stub {
	public static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";
	public static final ComponentName SERVICE =
			new ComponentName(STORE_PACKAGE, "com.samsung.android.iap.service.IAPService");
	public static final ComponentName PAYMENT =
			new ComponentName(STORE_PACKAGE, "com.samsung.android.iap.activity.PaymentMethodListActivity");
	public static final int OK = 0, PAYMENT_CANCELED = 1, ERROR_COMMON = -1002, ALREADY_PURCHASED = -1003,
			PRODUCT_DOES_NOT_EXIST = -1005;

	/** The payment screen charges only when set; otherwise the user cancels. */
	/** Set by test code alone (TestPaid, under src/test). */
	static boolean paid;
	/** Nonzero: every call and payment answers this STATUS_CODE (e.g. -1008 network, -1010 timeout, -1013 shop). */
	public static int error;
	/** Items per page of getOwnedList / getProductsDetails (NEXT_PAGING_INDEX). */
	public static int pageSize = 15;
	/** Products (JSON) by mItemId; owned purchases (JSON) by mPurchaseId. */
	public static final Map<String, JSONObject> catalog = new LinkedHashMap<>(), owned = new LinkedHashMap<>();
	private static int serial;

	public static synchronized void reset() {
		paid = false;
		error = 0;
		pageSize = 15;
		catalog.clear();
		owned.clear();
	}

	/** type: "item" or "subscription". */
	public static synchronized void addProduct(String id, String type, String name, String description, String price,
											   String currency) {
		catalog.put(id, json("mItemId", id, "mType", type, "mItemName", name, "mItemDesc", description,
				"mItemPriceString", price, "mCurrencyCode", currency, "mItemImageUrl", ""));
	}

	/**
	 * The Galaxy Store package as the caller checks it (version 422005000; the signature's bytes hash, as
	 * Signature.hashCode does, to the 2040106259 it compares): install it with the package manager.
	 */
	public static PackageInfo storePackage() {
		final PackageInfo pi = new PackageInfo();
		pi.packageName = STORE_PACKAGE;
		pi.versionCode = 422005000;
		pi.signatures = new Signature[] { new Signature("00040a0c06f90700") };
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = STORE_PACKAGE;
		return pi;
	}

	private static JSONObject json(Object... pairs) {
		final Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String)pairs[i], pairs[i + 1]);
		return new JSONObject(m);
	}

	private static Bundle status(int code) {
		final Bundle b = new Bundle();
		b.putInt("STATUS_CODE", code);
		b.putString("ERROR_STRING", code == OK ? "" : "Galaxy Store status " + code);
		return b;
	}

	/** The page of items from the 1-based index start; NEXT_PAGING_INDEX is the next page's index or "". */
	private static Bundle page(List<JSONObject> items, int start) {
		final Bundle b = status(OK);
		final ArrayList<String> list = new ArrayList<>();
		final int from = Math.max(start, 1) - 1, to = Math.min(items.size(), from + pageSize);
		for (int i = from; i < to; ++i)
			list.add(items.get(i).toString());
		b.putStringArrayList("RESULT_LIST", list);
		b.putString("NEXT_PAGING_INDEX", to < items.size() ? String.valueOf(to + 1) : "");
		return b;
	}

	/** itemIds: comma-separated, empty for the whole catalog; none known → PRODUCT_DOES_NOT_EXIST. */
	@Override
	public Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) {
		synchronized (IAPConnectorStandIn.class) {
			if (error != OK)
				return status(error);
			final List<JSONObject> found = new ArrayList<>();
			if (itemIds == null || itemIds.isEmpty())
				found.addAll(catalog.values());
			else for (final String id : itemIds.split(","))
				if (catalog.containsKey(id.trim()))
					found.add(catalog.get(id.trim()));
			return found.isEmpty() ? status(PRODUCT_DOES_NOT_EXIST) : page(found, pagingIndex);
		}
	}

	/** itemType: "all", "item" or "subscription". */
	@Override
	public Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) {
		synchronized (IAPConnectorStandIn.class) {
			if (error != OK)
				return status(error);
			final List<JSONObject> found = new ArrayList<>();
			for (final JSONObject p : owned.values())
				if ("all".equals(itemType) || p.optString("mType").equals(itemType))
					found.add(p);
			return page(found, pagingIndex);
		}
	}

	/** purchaseIds: comma-separated; RESULT_LIST has one status per id (OK consumed, ERROR_COMMON not owned). */
	@Override
	public Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) {
		synchronized (IAPConnectorStandIn.class) {
			if (error != OK)
				return status(error);
			final Bundle b = status(OK);
			final ArrayList<String> results = new ArrayList<>();
			for (final String id : String.valueOf(purchaseIds).split(",")) {
				final boolean consumed = owned.remove(id.trim()) != null;
				results.add(json("mPurchaseId", id.trim(), "mStatusCode", consumed ? OK : ERROR_COMMON,
						"mStatusString", consumed ? "consumed" : "not owned").toString());
			}
			b.putStringArrayList("RESULT_LIST", results);
			return b;
		}
	}

	/**
	 * Plays the payment screen for the intent the caller started (PAYMENT, extras ITEM_ID, THIRD_PARTY_NAME):
	 * error set → that status; unknown → PRODUCT_DOES_NOT_EXIST; owned → ALREADY_PURCHASED (all RESULT_OK);
	 * not paid → RESULT_CANCELED (PAYMENT_CANCELED); paid → RESULT_OK, a new owned purchase in RESULT_OBJECT.
	 */
	public static synchronized Instrumentation.ActivityResult answer(Intent payment) {
		final String id = payment.getStringExtra("ITEM_ID");
		final JSONObject product = catalog.get(id);
		int code = paid ? OK : PAYMENT_CANCELED;
		for (final JSONObject p : owned.values())
			if (p.optString("mItemId").equals(id))
				code = ALREADY_PURCHASED;
		code = error != OK ? error : product == null ? PRODUCT_DOES_NOT_EXIST : code;
		final Bundle extras = status(code);
		if (code == OK) {
			++serial;
			final JSONObject purchase = json("mItemId", id, "mType", product.optString("mType"),
					"mItemName", product.optString("mItemName"), "mItemPriceString", product.optString("mItemPriceString"),
					"mCurrencyCode", product.optString("mCurrencyCode"), "mPurchaseId", "SAMSUNG-PURCHASE-" + serial,
					"mPaymentId", "SAMSUNG-PAYMENT-" + serial, "mPurchaseDate", String.valueOf(System.currentTimeMillis()),
					"mThirdPartyName", payment.getStringExtra("THIRD_PARTY_NAME"));
			owned.put(purchase.optString("mPurchaseId"), purchase);
			extras.putString("RESULT_OBJECT", purchase.toString());
		}
		return new Instrumentation.ActivityResult(code == PAYMENT_CANCELED ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtras(extras));
	}
}
