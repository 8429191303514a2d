// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here. This holder plays the
// Amazon account (user, catalog, receipts); it answers unpaid and only test code may set paid.
package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AmazonStandIn {
	/** false: purchases answer FAILED; true: they answer SUCCESSFUL with a new receipt. */
	/** Set by test code alone (TestPaid, under src/test). */
	static boolean paid;
	/** The signed-in user; null fails purchases and purchase updates. */
	public static String userId = "local-user";
	/** Receipts per getPurchaseUpdates page (hasMore while more remain). */
	public static int pageSize = 10;
	/** Products on sale, by SKU. */
	public static final Map<String, Product> catalog = new LinkedHashMap<>();
	/** Live receipts; fulfilling a consumable removes its receipt. */
	public static final List<Receipt> owned = new ArrayList<>();
	/** Receipt ids notified FULFILLED. */
	public static final Set<String> fulfilled = new LinkedHashSet<>();
	/** Receipt ids already listed since the last getPurchaseUpdates(true). */
	static final Set<String> listed = new HashSet<>();
	private static int receipts;

	private AmazonStandIn() {}

	public static void reset() {
		paid = false;
		userId = "local-user";
		pageSize = 10;
		catalog.clear();
		owned.clear();
		fulfilled.clear();
		listed.clear();
		receipts = 0;
	}

	/** Adds a live receipt for the SKU and returns it. */
	public static Receipt grant(String sku) {
		Receipt r = new Receipt("receipt-" + ++receipts, sku, false);
		owned.add(r);
		return r;
	}
}
