/*
 * Tests the ONE Store provider, com.g5e.onestore.KDStore, through ProviderTestBase, which opens it
 * with kdCreateStore and drives products and purchases as the engine does. catalog resets
 * OneStoreStandIn and lists one product, gems, before each test, and owned adds a purchase the
 * store reports as held. The tests cover a paid purchase, its finishing and a restore; the billing
 * check retried while unavailable; products queried one at a time; cancelled purchases and
 * purchases that cannot start; and consuming purchases recorded as unfinished in shared
 * preferences. Request results are compared as state() strings of handle, product and state.
 */
package com.g5e;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.OneStoreStandIn;
import com.onestore.iap.api.OneStoreStandInPaid;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseData;

import engine.Engine;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

public class OneStoreTest extends ProviderTestBase
{
	@Before
	public void catalog()
	{
		OneStoreStandIn.reset();
		// The price text 1,100 is handed back unchanged by GetLocalizedPrice.
		OneStoreStandIn.catalog.put("gems", new ProductDetail("gems", "inapp", "Gems", "1,100"));
	}

	/**
	 * The purchase's JSON holds its product and purchase IDs; it is kept by purchase ID, and the
	 * returned object lets a test use that JSON as a preferences key.
	 */
	static PurchaseData owned(String productID, String purchaseID)
	{
		PurchaseData p = PurchaseData.builder().productId(productID).purchaseId(purchaseID)
				.purchaseData("{\"productId\":\"" + productID + "\",\"purchaseId\":\"" + purchaseID + "\"}").build();
		OneStoreStandIn.owned.put(purchaseID, p);
		return p;
	}

	@Test
	public void sellsFinishesAndRestores() throws Exception
	{
		// vip is listed with type auto and coins is owned but not listed; both are still reported
		// by the restore below.
		OneStoreStandIn.catalog.put("vip", new ProductDetail("vip", "auto", "VIP", "3,300"));
		owned("vip", "V1");
		owned("coins", "C1");
		open(com.g5e.onestore.KDStore.class);
		assertEquals("ONE Store", Engine.call(store, "getTitle"));
		// The first getProduct throws 5 because the query has not finished yet; product() then
		// polls until it settles.
		assertEquals(5, productError("gems"));
		assertEquals("1,100", product("gems").GetLocalizedPrice());

		// With this set the payment screen answers with a completed purchase, giving state 0;
		// without it, as the cancel test shows, the state is 3.
		OneStoreStandInPaid.set(true);
		KDNativeStore.Request bought = buy("gems", OneStoreStandIn::answer);
		assertEquals(0, bought.GetState());
		Engine.call(store, "finishPurchase", bought, true);
		idle();
		// After finishing and idling, no owned purchase is for gems any more; the owned map is the
		// failure message.
		assertFalse(OneStoreStandIn.owned.toString(), OneStoreStandIn.owned.values().stream().anyMatch(p -> p.getProductId().equals("gems")));

		Engine.call(store, "restorePurchases");
		idle();
		// The gems record comes from the purchase; the restore then reports each owned purchase
		// with state 2 and ends with a record whose product is null.
		assertEquals(asList(state("gems", 0), state("coins", 2), state("vip", 2), state(null, 2)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals(asList(state("gems", 0)), Engine.calls("kdHandleFinishPurchase"));
		// askReview is not offered by this provider and throws KD error 31.
		assertEquals(31, error(() -> Engine.call(store, "askReview")));
		Engine.call(store, "destroy");
	}

	@Test
	public void billingCheckIsRetriedWhileOfflineAndFailsWhenUnavailable() throws Exception
	{
		// While the service is unavailable the billing check is retried, so products keep
		// answering 5 after the first idle.
		OneStoreStandIn.billingError = IapResult.RESULT_SERVICE_UNAVAILABLE;
		open(com.g5e.onestore.KDStore.class);
		KDNativeStore.Request restore = Engine.call(store, "restorePurchases");
		idle();
		assertEquals(5, productError("gems"));
		OneStoreStandIn.billingError = IapResult.RESULT_BILLING_UNAVAILABLE;
		// A second of looper time runs the retry, which now fails: products give 27 and the
		// pending restore ends with state 1, keeping the error text of the first failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(27, productError("gems"));
		assertEquals(asList(state(null, 1)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals("service_unavailable", restore.GetLocalizedError());
	}

	@Test
	public void productsAreQueriedOneAtATimeAndUnknownOnesAre24() throws Exception
	{
		// Only gems has been asked for when nope is first requested, so both answer 5; after
		// another idle gems has loaded and nope gives 24, and it stays 24 on the next call.
		open(com.g5e.onestore.KDStore.class);
		idle();
		assertEquals(5, productError("gems"));
		assertEquals(5, productError("nope"));
		idle();
		assertEquals("Gems", product("gems").GetLocalizedTitle());
		assertEquals(24, productError("nope"));
		assertEquals(24, productError("nope"));
	}

	@Test
	public void cancelledPurchaseIs3AndCannotBeFinishedAndOneThatCannotStartIs1() throws Exception
	{
		open(com.g5e.onestore.KDStore.class);
		// Without a completed payment the request ends in state 3, and finishing it is reported
		// with 17 in place of 0.
		KDNativeStore.Request request = buy("gems", OneStoreStandIn::answer);
		assertEquals(3, request.GetState());
		assertEquals("purchase_canceled", request.GetLocalizedError());
		Engine.call(store, "finishPurchase", request, true);
		assertEquals(asList(state("gems", 3)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals(asList(state("gems", 17)), Engine.calls("kdHandleFinishPurchase"));

		// With the service unavailable, beginPurchase ends in state 1 once idled, and no payment
		// screen is answered.
		OneStoreStandIn.billingError = IapResult.RESULT_SERVICE_UNAVAILABLE;
		Engine.call(store, "beginPurchase", product("gems"));
		idle();
		assertEquals(asList(state("gems", 3), state("gems", 1)), Engine.calls("kdHandleRequestStateChanged"));
	}

	@Test
	public void unfinishedPurchasesAreConsumedAfterTheBillingCheck() throws Exception
	{
		// The preferences file is named after the provider class plus .unfinished, and its keys
		// are purchase JSON; the second key names a purchase ID that is not owned.
		SharedPreferences unfinished = activity.getSharedPreferences("com.g5e.onestore.KDStore.unfinished", Context.MODE_PRIVATE);
		unfinished.edit().putBoolean(owned("gems", "G1").getPurchaseData(), true)
				.putBoolean("{\"productId\":\"gems\",\"purchaseId\":\"gone\"}", true).commit();
		open(com.g5e.onestore.KDStore.class);
		// Right after open the purchase is still owned; only once idling runs the billing check is
		// it consumed and both preference entries removed, the one without a matching purchase
		// too.
		assertTrue(OneStoreStandIn.owned.containsKey("G1"));
		idle();
		assertTrue(OneStoreStandIn.owned.isEmpty());
		assertTrue(unfinished.getAll().isEmpty());
	}
}
