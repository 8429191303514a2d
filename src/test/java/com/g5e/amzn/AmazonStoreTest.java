/*
 * Tests the Amazon Appstore provider, created by kdCreateStore from a context whose package name
 * is com.g5e.secretsociety.amzn, or .amzn.full for the full-version variant. setUp resets the
 * engine and AmazonStandIn, starts MainActivity and lists one consumable with a reward of 100 and
 * two entitled products. buy begins a purchase and idles the main looper so the answer arrives.
 * The tests check a paid purchase's receipt and fulfilment, purchase states and unknown SKUs, a
 * paged restore with unlock records, and the errors for a bad receipt and for asking for a review.
 */
package com.g5e.amzn;

import static com.g5e.KDNativeStoreTest.buildContext;
import static com.g5e.KDNativeStoreTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.AmazonStandIn;
import com.amazon.device.iap.AmazonStandInPaid;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest
{
	@Before
	public void setUp()
	{
		Engine.reset();
		AmazonStandIn.reset();
		// The returned builder is not used; starting MainActivity is enough for the store calls
		// that follow.
		StartProgram.start(MainActivity.class, null);
		AmazonStandIn.catalog.put("coins", new Product("coins", ProductType.CONSUMABLE, "Coins", "100 coins", "$0.99", "icon", new CoinsReward(100)));
		// Entitled products have no reward object, which is why e1's reward amount is 0.
		for (String sku : new String[] { "e1", "e2" })
			AmazonStandIn.catalog.put(sku, new Product(sku, ProductType.ENTITLED, sku, "", "$5", "", null));
	}

	static Object createStore(String packageName)
	{
		// Handle 7 prefixes every record, and the package name passed in selects the store that is
		// built.
		return Engine.call(buildContext(packageName), "kdCreateStore", 7L, "key");
	}

	static KDNativeStore.Request buy(Object store, String sku)
	{
		KDNativeStore.Request request = Engine.call(store, "beginPurchase", product(store, sku));
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	@Test
	public void paidPurchaseGivesReceiptAndIsFulfilled() throws Exception
	{
		AmazonStandInPaid.set(true);
		Object store = createStore("com.g5e.secretsociety.amzn");
		assertEquals("Amazon Appstore", Engine.call(store, "getTitle"));
		// The app link ends with the package name the store was created from.
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.g5e.secretsociety.amzn", Engine.call(store, "getAppLink"));
		KDNativeStore.Product coins = product(store, "coins");
		assertEquals(100, coins.GetRewardAmount());
		assertEquals("$0.99", coins.GetLocalizedPrice());

		KDNativeStore.Request request = buy(store, "coins");
		assertEquals("[7 coins 0]", Engine.calls("kdHandleRequestStateChanged").toString());
		// The receipt is a JSON object of iapVersion, sandbox, userId, productId and receiptId,
		// and the order ID is that receiptId.
		assertEquals("{\"iapVersion\":\"2.0\",\"sandbox\":false,\"userId\":\"local-user\",\"productId\":\"coins\",\"receiptId\":\"receipt-1\"}", request.GetReceipt());
		assertEquals("receipt-1", request.GetOrderID());

		Engine.call(store, "finishPurchase", request, true);
		// Finishing with true fulfils receipt-1 and leaves nothing owned.
		assertEquals("[receipt-1]", AmazonStandIn.fulfilled.toString());
		assertEquals(0, AmazonStandIn.owned.size());
		assertEquals("[7 coins 0]", Engine.calls("kdHandleFinishPurchase").toString());
	}

	@Test
	public void purchaseStatusesAndUnavailableSkus()
	{
		Object store = createStore("com.g5e.secretsociety.amzn");
		// An unknown SKU throws 24 both through the product helper and through getProduct
		// directly.
		assertEquals(24, assertThrows(KDNativeError.class, () -> product(store, "gone")).getError());
		assertEquals(24, assertThrows(KDNativeError.class, () -> Engine.call(store, "getProduct", "gone")).getError());
		assertEquals(0, product(store, "e1").GetRewardAmount());

		// Without a completed payment, buying e1 gives state 3 with the text purchase_canceled.
		KDNativeStore.Request unpaid = buy(store, "e1");
		assertEquals(3, unpaid.GetState());
		assertEquals("purchase_canceled", unpaid.GetLocalizedError());

		// Buying an entitlement that is already granted gives state 1 and no receipt.
		AmazonStandIn.grant("e1");
		AmazonStandInPaid.set(true);
		KDNativeStore.Request owned = buy(store, "e1");
		assertEquals(1, owned.GetState());
		assertNull(owned.GetReceipt());
		assertEquals("[7 e1 3, 7 e1 1]", Engine.calls("kdHandleRequestStateChanged").toString());
	}

	@Test
	public void restoreWalksThePagesAndUnlocksTheFullVersion()
	{
		// With one receipt per page, the list reads as three pages: e1, then the receipt made with
		// true, which gives no e2 record, then e2; each page gets the unlock record, and a
		// null-product record ends each page, -1 for the first two and 2 for the last.
		AmazonStandIn.pageSize = 1;
		AmazonStandIn.grant("e1");
		AmazonStandIn.owned.add(new Receipt("old", "e2", true));
		AmazonStandIn.grant("e2");
		Object store = createStore("com.g5e.secretsociety.amzn.full");
		KDNativeStore.Request restore = Engine.call(store, "restorePurchases");
		shadowOf(Looper.getMainLooper()).idle();
		String unlock = "7 com.g5e.secretsociety.amzn.full.unlock 2";
		assertEquals("[7 e1 2, " + unlock + ", 7 null -1, " + unlock + ", 7 null -1, 7 e2 2, " + unlock + ", 7 null 2]", Engine.calls("kdHandleRequestStateChanged").toString());
		assertEquals(2, restore.GetState());
		assertNull(restore.GetReceipt());
	}

	@Test
	public void badReceiptAndReviewGiveEngineErrors()
	{
		Object store = createStore("com.g5e.secretsociety.amzn");
		// The receipt JSON carries only productId, and finishing with it throws 29.
		KDNativeStore.Request bad = new KDNativeStore.Request()
		{
			public String GetProductID() { return "coins"; }
			public int GetState() { return 0; }
			public String GetReceipt() { return "{\"productId\":\"coins\"}"; }
			public String GetOrderID() { return null; }
			public String GetLocalizedError() { return null; }
			public Object GetNativeObject() { return null; }
		};
		assertEquals(29, assertThrows(KDNativeError.class, () -> Engine.call(store, "finishPurchase", bad, true)).getError());
		// askReview is not offered by this provider and throws KD error 31.
		assertEquals(31, assertThrows(KDNativeError.class, () -> Engine.call(store, "askReview")).getError());
	}
}
