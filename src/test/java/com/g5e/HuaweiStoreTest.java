/*
 * Tests the com.g5e.huawei.KDStore provider against HuaweiStandIn. Each test sets that class's
 * static catalog, owned purchases, page size and error code, then opens the store through
 * ProviderTestBase. The checks compare the ordered kdHandleRequestStateChanged and
 * kdHandleFinishPurchase reports the engine received, the log lines under the KDStore[Huawei] tag,
 * and the provider's SharedPreferences of unfinished receipts.
 */
package com.g5e;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Looper;

import com.huawei.hms.iap.HuaweiStandIn;
import com.huawei.hms.iap.HuaweiStandInPaid;
import com.huawei.hms.iap.entity.ProductInfo;

import engine.Engine;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HuaweiStoreTest extends ProviderTestBase
{
	@Before
	public void catalog()
	{
		// HuaweiStandIn keeps its state in statics, so it is reset before each test to stop one
		// test's purchases leaking into the next.
		HuaweiStandIn.reset();
		HuaweiStandIn.catalog.put("gems", new ProductInfo("gems", 0, "Gems", "100 gems", "$0.99", "USD", null));
	}

	static String owned(String productID, int kind, String token)
	{
		// Records an owned purchase under its token and returns its JSON, which the last test also
		// uses as a stored receipt key.
		JSONObject p = new JSONObject(java.util.Map.of("productId", productID, "kind", kind, "purchaseToken", token));
		HuaweiStandIn.owned.put(token, p);
		return p.toString();
	}

	@Test
	public void sellsFinishesAndRestoresOverPriceTypes() throws Exception
	{
		open(com.g5e.huawei.KDStore.class);
		assertEquals("HUAWEI AppGallery", Engine.call(store, "getTitle"));
		// The first lookup finds the product still loading (5); after that, product yields it with
		// its price.
		assertEquals(5, productError("gems"));
		assertEquals("$0.99", product("gems").GetLocalizedPrice());

		HuaweiStandInPaid.set(true);
		KDNativeStore.Request bought = buy("gems", HuaweiStandIn::answer);
		assertEquals(0, bought.GetState());
		Engine.call(store, "finishPurchase", bought, true);
		idle();
		// Finishing the purchase as consumable consumes it, so nothing is left owned.
		assertTrue(HuaweiStandIn.owned.isEmpty());

		owned("vip", 2, "V1");
		owned("coins", 0, "C1");
		owned("gems", 0, "G1");
		// With pageSize 1, all three owned purchases must still be reported, each as restored (2).
		// They come after the earlier purchase report and before one final restored report with no
		// product.
		HuaweiStandIn.pageSize = 1;
		Engine.call(store, "restorePurchases");
		idle();
		assertEquals(asList(state("gems", 0), state("coins", 2), state("gems", 2), state("vip", 2), state(null, 2)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals(asList(state("gems", 0)), Engine.calls("kdHandleFinishPurchase"));
		// This provider has no review support, so askReview raises error 31.
		assertEquals(31, error(() -> Engine.call(store, "askReview")));
		Engine.call(store, "destroy");
	}

	List<String> log()
	{
		return ShadowLog.getLogsForTag("KDStore[Huawei]").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void environmentAndSandboxAreChecked() throws Exception
	{
		HuaweiStandIn.sandbox = true;
		open(com.g5e.huawei.KDStore.class);
		idle();
		// With sandbox on, opening logs environment readiness and then two sandbox lines. With
		// envError 60050 set, the next open logs only the environment error.
		assertEquals(asList("Environment ready", "Sandbox active", "Sandbox: sandbox"), log());
		ShadowLog.clear();
		HuaweiStandIn.envError = 60050;
		open(com.g5e.huawei.KDStore.class);
		idle();
		assertEquals(asList("Environment error"), log());
	}

	@Test
	public void productInfoErrorsAre24OrRetried() throws Exception
	{
		open(com.g5e.huawei.KDStore.class);
		assertEquals(24, settle("nope"));
		// Each of these codes makes the lookup settle as unknown (24), just like an ID that is not
		// in the catalog.
		for (int code : new int[] { 60002, 60007, 60054 })
		{
			HuaweiStandIn.envError = code;
			assertEquals(24, settle("gems" + code));
		}
		// Under 60005 the lookup stays at 5 even after the looper runs. It still reads 5 right
		// after the error clears, and then settles on the product (0).
		HuaweiStandIn.envError = 60005;
		assertEquals(5, productError("gems"));
		idle();
		HuaweiStandIn.envError = 0;
		assertEquals(5, productError("gems"));
		assertEquals(0, settle("gems"));
	}

	@Test
	public void purchaseResultsGiveStateAndErrorText() throws Exception
	{
		open(com.g5e.huawei.KDStore.class);
		KDNativeStore.Request cancelled = buy("gems", HuaweiStandIn::answer);
		assertEquals("purchase_canceled", cancelled.GetLocalizedError());
		owned("gems", 0, "G1");
		KDNativeStore.Request owned = buy("gems", HuaweiStandIn::answer);
		assertEquals("Failure to purchase since item is already owned", owned.GetLocalizedError());
		KDNativeStore.Request failed = buy("gems", i -> new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null));
		assertEquals("Unknown error", failed.GetLocalizedError());
		KDNativeStore.Product gems = product("gems");
		HuaweiStandIn.envError = 60050;
		Engine.call(store, "beginPurchase", gems);
		idle();
		// Expected order: cancelled (3) for the first buy, then failed (1) for the already owned
		// item, the cancelled activity result, and the purchase begun under error 60050.
		assertEquals(asList(state("gems", 3), state("gems", 1), state("gems", 1), state("gems", 1)), Engine.calls("kdHandleRequestStateChanged"));
	}

	@Test
	public void unfinishedReceiptsAreForgottenWhenNotOwnedAndRetriedOnOtherFailures() throws Exception
	{
		SharedPreferences unfinished = activity.getSharedPreferences("com.g5e.huawei.KDStore.unfinished", 0);
		unfinished.edit().putBoolean(owned("gems", 0, "G1"), true).commit();
		// With 60005 at open, the unfinished receipt is still reported as purchased but kept. Once
		// the error clears and a second passes, the retry consumes it and forgets the receipt.
		HuaweiStandIn.envError = 60005;
		open(com.g5e.huawei.KDStore.class);
		idle();
		assertEquals(asList(state("gems", 0)), Engine.calls("kdHandleRequestStateChanged"));
		assertEquals(1, unfinished.getAll().size());
		HuaweiStandIn.envError = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(HuaweiStandIn.owned.isEmpty());
		assertTrue(unfinished.getAll().isEmpty());

		// A receipt whose purchase is no longer owned is dropped on the next open without a retry.
		unfinished.edit().putBoolean(owned("coins", 0, "C1"), true).commit();
		HuaweiStandIn.owned.clear();
		open(com.g5e.huawei.KDStore.class);
		idle();
		assertTrue(unfinished.getAll().isEmpty());
	}
}
