/*
 * Drives the Google Play store integration through the engine's reflective calls under
 * Robolectric, with BillingStandIn supplying the catalog, the owned purchases and the purchase
 * signatures. setUp resets the shared engine and billing state, starts MainActivity, makes a fresh
 * RSA pair whose private half signs purchases, and registers four SKUs, only gold as in-app.
 * createStore must run after that, because it puts the matching public key into the STORE_CONFIG
 * meta-data before the store is made. Each action is followed by idle so that work posted to the
 * main looper, such as billing callbacks, has run before the tests read the recorded engine calls
 * and BillingStandIn.owned.
 */
package com.g5e.google;

import static com.g5e.KDNativeStoreTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.BillingStandInPaid;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.secretsociety.MainActivity;
import com.google.android.play.core.review.ReviewManager;

import engine.Engine;
import engine.StartProgram;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
	/**
	 * A new RSA pair for each test; createStore publishes its public half, and BillingStandIn
	 * signs with its private half unless a test replaces the signer.
	 */
	KeyPair key;

	@Before
	public void setUp() throws Exception
	{
		// Engine and billing state is static, so it is reset before each test to keep recorded
		// calls and owned purchases from carrying over between tests.
		Engine.reset();
		BillingStandIn.reset();
		StartProgram.start(MainActivity.class, null);
		key = rsa();
		BillingStandIn.signer = key.getPrivate();
		// Every SKU but gold is listed with type subs, and all of them share one price string.
		for (String sku : new String[] { "gold", "vip.subscr", "vip2.subscr", "month" })
			BillingStandIn.catalog.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", sku.equals("gold") ? "inapp" : "subs").put("price", "$1").toString()));
	}

	static KeyPair rsa() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new pair, so a key from a second call does not match the public key
		// the store was given.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** Creates the store as the engine does, with this config as the STORE_CONFIG meta-data. */
	Object createStore(String extraConfig) throws Exception
	{
		Bundle metaData = new Bundle();
		// The config is a JSON object whose first member is the Base64 of the X.509-encoded public
		// key, so extraConfig must be empty or begin with a comma, as in the SUBS_GROUPS test.
		metaData.putString("com.g5e.secretsociety.STORE_CONFIG", "{\"RSA_KEY\":\"" + Base64.getEncoder().encodeToString(key.getPublic().getEncoded()) + "\"" + extraConfig + "}");
		// Writes the meta-data into the package info Robolectric serves, so the store can read it
		// when kdCreateStore runs on the next line.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.g5e.secretsociety").applicationInfo.metaData = metaData;
		// The 7 passed here comes back as the first field of the recorded store callbacks, for
		// example "7 gold 0".
		Object store = Engine.call(Engine.context, "kdCreateStore", 7L, "key");
		idle();
		return store;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	KDNativeStore.Request buy(Object store, String sku)
	{
		KDNativeStore.Request request = Engine.call(store, "beginPurchase", product(store, sku));
		idle();
		return request;
	}

	static List<String> owned()
	{
		List<String> skus = new ArrayList<>();
		for (Purchase p : BillingStandIn.owned.values())
			skus.add(p.getSkus().get(0) + (p.getOriginalJson().contains("\"acknowledged\":true") ? "+ack" : ""));
		return skus;
	}

	@Test
	public void paidPurchaseIsVerifiedAndConsumed() throws Exception
	{
		// Without this flag a purchase does not go through:
		// productQueryTypeFollowsTheSkuAndUnpaidFlowCancels gets state 3 and nothing owned.
		BillingStandInPaid.set(true);
		Object store = createStore("");
		// Creating the store must record exactly one ValidateBilling call, carrying the billing
		// bind action.
		assertEquals("[com.android.vending.billing.InAppBillingService.BIND]", Engine.calls("ValidateBilling").toString());
		KDNativeStore.Request request = buy(store, "gold");
		// State 0, together with the receipt and order id checked below, is the verified outcome;
		// a rejected signature gives state 1 in the next test.
		assertEquals(0, request.GetState());
		assertTrue(Engine.calls("kdHandleRequestStateChanged").contains("7 gold 0"));
		assertEquals("gold", new JSONObject(request.GetReceipt()).getString("productId"));
		assertEquals("GPA.STANDIN-1", request.GetOrderID());

		// Finishing with true consumes the purchase, so gold leaves owned and the engine hears of
		// the finish in the same "7 gold 0" form.
		Engine.call(store, "finishPurchase", request, true);
		idle();
		assertEquals("[]", owned().toString());
		assertEquals("[7 gold 0]", Engine.calls("kdHandleFinishPurchase").toString());
	}

	@Test
	public void signatureDecidesThePurchaseAndFinishAcknowledgesOrConsumes() throws Exception
	{
		BillingStandInPaid.set(true);
		Object store = createStore("");
		KDNativeStore.Request vip = buy(store, "vip.subscr");
		// Finishing a subscription with false acknowledges it instead of consuming it, so
		// vip.subscr stays owned with +ack.
		Engine.call(store, "finishPurchase", vip, false);
		idle();
		assertEquals("[vip.subscr+ack]", owned().toString());

		// Purchases are now signed with a key from a different pair, so verification against the
		// store's public key fails.
		BillingStandIn.signer = rsa().getPrivate();
		KDNativeStore.Request gold = buy(store, "gold");
		assertEquals(1, gold.GetState());
		assertEquals("Signature verification failed.", gold.GetLocalizedError());
		Engine.call(store, "finishPurchase", gold, true); // nothing to consume
		idle();
		// The rejected gold purchase stays owned and unacknowledged, because finishing a failed
		// request changes nothing.
		assertEquals("[vip.subscr+ack, gold]", owned().toString());
	}

	@Test
	public void productQueryTypeFollowsTheSkuAndUnpaidFlowCancels() throws Exception
	{
		Object store = createStore("");
		assertEquals("vip.subscr", product(store, "vip.subscr").GetID());
		try
		{
			product(store, "month"); // a subscription whose name says in-app
			throw new AssertionError();
		}
		catch (KDNativeError e)
		{
			// The query type is taken from the SKU name, so "month" is looked up as in-app and
			// fails with 24, the same engine error that response code 4 maps to below.
			assertEquals(24, e.getError());
		}
		// Without BillingStandInPaid the purchase ends in state 3 and nothing becomes owned.
		assertEquals(3, buy(store, "gold").GetState());
		assertEquals("[]", owned().toString());
	}

	@Test
	public void restoreReportsSubscriptionsThenInAppThenEnds() throws Exception
	{
		// Both purchases are owned before the store exists, so restorePurchases has something to
		// find.
		BillingStandIn.grant("gold");
		BillingStandIn.grant("vip.subscr");
		Object store = createStore("");
		// Drops the calls recorded during store creation so that only the restore's records are
		// compared.
		Engine.calls.clear();
		KDNativeStore.Request restore = Engine.call(store, "restorePurchases");
		idle();
		// Subscriptions are reported before in-app items, each with state 2, and a last record
		// with a null SKU closes the restore.
		assertEquals("[7 vip.subscr 2, 7 gold 2, 7 null 2]", Engine.calls("kdHandleRequestStateChanged").toString());
		assertEquals(2, restore.GetState());
		assertNull(restore.GetNativeObject());
	}

	@Test
	public void subscriptionGroupReplacesTheOwnedOne() throws Exception
	{
		BillingStandInPaid.set(true);
		BillingStandIn.grant("vip.subscr");
		// SUBS_GROUPS lists subscriptions that replace one another, so buying vip2.subscr while
		// vip.subscr is owned leaves only vip2.subscr owned.
		Object store = createStore(",\"SUBS_GROUPS\":[[\"vip.subscr\",\"vip2.subscr\"]]");
		assertEquals(0, buy(store, "vip2.subscr").GetState());
		assertEquals("[vip2.subscr]", owned().toString());
	}

	@Test
	public void responseCodesMapToEngineErrors() throws Exception
	{
		Object store = createStore("");
		KDNativeStore.Product gold = product(store, "gold");
		// The index is the billing response code set as failCode and the value is the engine error
		// the product query must raise; index 0 is never checked because the loop starts at 1.
		int[] mapped = { 0, 1, 36, 27, 24, 17, 28, 6, 33, 9 };
		for (int code = 1; code < mapped.length; ++code)
		{
			BillingStandIn.failCode = code;
			try
			{
				product(store, "sku" + code);
				throw new AssertionError();
			}
			catch (KDNativeError e)
			{
				assertEquals("code " + code, mapped[code], e.getError());
			}
		}
		// gold was fetched before any failure was set, so here the purchase itself fails with code
		// 2, giving state 1 and the service_offline message.
		BillingStandIn.failCode = 2;
		KDNativeStore.Request request = Engine.call(store, "beginPurchase", gold);
		idle();
		assertEquals(1, request.GetState());
		assertEquals("service_offline", request.GetLocalizedError());
	}

	@Test
	public void reviewFlowLaunches() throws Exception
	{
		// launched is a static counter, so it is zeroed to make the count belong to this test
		// only.
		ReviewManager.launched = 0;
		Object store = createStore("");
		Engine.call(store, "askReview");
		idle();
		assertEquals(1, ReviewManager.launched);
	}
}
