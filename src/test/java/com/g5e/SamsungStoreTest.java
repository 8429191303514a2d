/*
 * Tests the Galaxy Store provider, com.g5e.samsung.KDStore, through ProviderTestBase. galaxyStore
 * resets IAPConnectorStandIn, lists one product, binds the IAP service component to it and
 * registers its payment activity, and install adds the store package that open requires. Since
 * this provider works on its own threads, the tests wait with await or settle rather than a single
 * idle. They cover purchases, finishing and a paged restore, the package version and signature
 * checks, product status codes, payment result texts, and unfinished purchases kept in
 * preferences.
 */
package com.g5e;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.samsung.android.iap.IAPConnectorStandIn;
import com.samsung.android.iap.IAPConnectorStandInPaid;

import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SamsungStoreTest extends ProviderTestBase
{
	@Before
	public void galaxyStore()
	{
		// Binding the service component lets the provider's bindService reach IAPConnectorStandIn,
		// and adding the payment activity lets the purchase intent resolve.
		IAPConnectorStandIn.reset();
		IAPConnectorStandIn.addProduct("gems", "item", "Gems", "100 gems", "$0.99", "USD");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(IAPConnectorStandIn.SERVICE, new IAPConnectorStandIn());
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(IAPConnectorStandIn.PAYMENT);
	}

	/**
	 * Without an installed store package, or with an older or differently signed one, open throws
	 * 27.
	 */
	void install(PackageInfo store)
	{
		shadowOf(activity.getPackageManager()).installPackage(store);
	}

	/**
	 * Builds an owned item as JSON with item ID, type and purchase ID and keeps it by purchase ID;
	 * its toString serves as a preferences key.
	 */
	static JSONObject owned(String productID, String purchaseID) throws Exception
	{
		JSONObject p = new JSONObject().put("mItemId", productID).put("mType", "item").put("mPurchaseId", purchaseID);
		IAPConnectorStandIn.owned.put(purchaseID, p);
		return p;
	}

	@Test
	public void sellsFinishesAndRestoresOverPages() throws Exception
	{
		install(IAPConnectorStandIn.storePackage());
		open(com.g5e.samsung.KDStore.class);
		assertEquals("Galaxy Store", Engine.call(store, "getTitle"));
		assertEquals(5, productError("gems"));
		assertEquals("$0.99", product("gems").GetLocalizedPrice());

		IAPConnectorStandInPaid.set(true);
		KDNativeStore.Request bought = buy("gems", IAPConnectorStandIn::answer);
		assertEquals(0, bought.GetState());
		Engine.call(store, "finishPurchase", bought, true);
		// Consuming the finished purchase happens off the main thread, so the test waits until no
		// purchase is owned.
		await(IAPConnectorStandIn.owned::isEmpty);

		owned("coins", "C1");
		owned("gems", "G1");
		// With one item per page the restore must fetch two pages; four records are expected: the
		// earlier purchase, coins and gems with state 2, and the closing null record.
		IAPConnectorStandIn.pageSize = 1;
		Engine.call(store, "restorePurchases");
		await(() -> Engine.calls("kdHandleRequestStateChanged").size() == 4);
		assertEquals(asList(state("gems", 0), state("coins", 2), state("gems", 2), state(null, 2)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals(asList(state("gems", 0)), Engine.calls("kdHandleFinishPurchase"));
		assertEquals(31, error(() -> Engine.call(store, "askReview")));
		Engine.call(store, "destroy");
	}

	@Test
	public void galaxyStoreMustBeRecentAndSigned() throws Exception
	{
		// Three failing cases in turn: no package at all, a version code one lower than expected,
		// and a signature of 00.
		assertEquals(27, error(() -> open(com.g5e.samsung.KDStore.class)));
		PackageInfo old = IAPConnectorStandIn.storePackage();
		old.versionCode--;
		install(old);
		assertEquals(27, error(() -> open(com.g5e.samsung.KDStore.class)));
		PackageInfo forged = IAPConnectorStandIn.storePackage();
		forged.signatures = new Signature[] { new Signature("00") };
		install(forged);
		assertEquals(27, error(() -> open(com.g5e.samsung.KDStore.class)));
	}

	@Test
	public void productStatusCodesMapToKDErrors() throws Exception
	{
		install(IAPConnectorStandIn.storePackage());
		open(com.g5e.samsung.KDStore.class);
		idle();
		assertEquals(24, settle("nope"));
		// Each pair is a status code given to IAPConnectorStandIn.error and the KD error settle
		// must then return for gems.
		int[][] codes = { { -1008, 28 }, { -1010, 36 }, { -1011, 36 }, { -1013, 27 } };
		for (int[] code : codes)
		{
			IAPConnectorStandIn.error = code[0];
			assertEquals(code[1], settle("gems"));
		}
	}

	@Test
	public void paymentResultsGiveStateAndErrorText() throws Exception
	{
		install(IAPConnectorStandIn.storePackage());
		open(com.g5e.samsung.KDStore.class);
		idle();
		// Each buy gives state 1 except the cancelled one (3); the error text comes from the
		// status for an owned item, falls back to Galaxy Store status plus the code for -1009, and
		// is Unknown error when the screen returns RESULT_FIRST_USER with no data.
		KDNativeStore.Request cancelled = buy("gems", IAPConnectorStandIn::answer);
		assertEquals(3, cancelled.GetState());
		assertEquals("purchase_canceled", cancelled.GetLocalizedError());
		owned("gems", "G1");
		KDNativeStore.Request owned = buy("gems", IAPConnectorStandIn::answer);
		assertEquals("Failure to purchase since item is already owned", owned.GetLocalizedError());
		KDNativeStore.Request failed = buy("gems", i -> { IAPConnectorStandIn.error = -1009; return IAPConnectorStandIn.answer(i); });
		assertEquals("Galaxy Store status -1009", failed.GetLocalizedError());
		KDNativeStore.Request unknown = buy("gems", i -> new Instrumentation.ActivityResult(Activity.RESULT_FIRST_USER, null));
		assertEquals("Unknown error", unknown.GetLocalizedError());
		assertEquals(asList(state("gems", 3), state("gems", 1), state("gems", 1), state("gems", 1)), Engine.calls("kdHandleRequestStateChanged"));
	}

	@Test
	public void unfinishedPurchasesAreReportedAndConsumed() throws Exception
	{
		install(IAPConnectorStandIn.storePackage());
		// One key is the JSON of owned purchase G1 and the other is text that is not JSON.
		SharedPreferences unfinished = activity.getSharedPreferences("com.g5e.samsung.KDStore.unfinished", 0);
		unfinished.edit().putBoolean(owned("gems", "G1").toString(), true).putBoolean("not a receipt", true).commit();
		open(com.g5e.samsung.KDStore.class);
		// The gems purchase is reported with state 0 by the time open returns; consuming it and
		// clearing both preference entries happen later, so they are awaited.
		assertEquals(asList(state("gems", 0)), Engine.calls("kdHandleRequestStateChanged"));
		await(IAPConnectorStandIn.owned::isEmpty);
		await(() -> unfinished.getAll().isEmpty());
	}
}
