/*
 * Tests the engine's store: kdCreateStore chooses a store provider from the running build's
 * package name, and the resulting store object reports request and purchase state changes back to
 * the engine. Product answers arrive through the main looper, so product polls and idles between
 * tries the way the engine would. buildContext starts the program as another build so the
 * package-name routing can be seen, and the last test feeds the STORE_CONFIG metadata into
 * creation.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.iap.AmazonStandIn;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.SkuDetails;
import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDNativeStoreTest
{
	/** An activity of another build of the game: only its package name differs. */
	public static class Build extends MainActivity
	{
		/**
		 * Static so that it is visible to the activity the framework instantiates in buildContext;
		 * null keeps the real package name.
		 */
		static String packageName;

		@Override
		public String getPackageName()
		{
			return packageName != null ? packageName : super.getPackageName();
		}
	}

	@Before
	public void setUp()
	{
		Engine.reset();
		// The catalogs and state in both of these classes are static, so each test empties them
		// first.
		BillingStandIn.reset();
		AmazonStandIn.reset();
		StartProgram.start(MainActivity.class, null);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls getProduct as the engine does, idling between polls, until it stops answering 5. */
	public static KDNativeStore.Product product(Object store, String sku)
	{
		// Idle runs after each failed poll, giving queued answers a chance to arrive; after five
		// tries the product is reported as still loading.
		for (int i = 0; i < 5; ++i, idle())
			try
			{
				return Engine.call(store, "getProduct", sku);
			}
			catch (KDNativeError e)
			{
				// Only error 5 means try again; any other error goes straight to the test.
				if (e.getError() != 5)
					throw e;
			}
		throw new AssertionError("still loading: " + sku);
	}

	/** Starts the program as the build whose package name is packageName: the engine's context then. */
	public static Object buildContext(String packageName)
	{
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo(app.getApplicationInfo());
		info.applicationInfo.packageName = packageName;
		// The package manager must know the package before the activity reports that name.
		shadowOf(app.getPackageManager()).installPackage(info);
		Build.packageName = packageName;
		// Starting the activity rebinds the engine, so Engine.context is read only after setup.
		Robolectric.buildActivity(Build.class).setup();
		return Engine.context;
	}

	@Test
	public void engineDrivesTheStoreAndHearsEveryStateChange() throws Exception
	{
		BillingStandIn.catalog.put("gold", new SkuDetails("{\"productId\":\"gold\",\"type\":\"inapp\",\"title\":\"Gold\",\"price\":\"$1\"}"));
		Object store = Engine.call(Engine.context, "kdCreateStore", 7L, "key");
		assertEquals("Play Store", Engine.call(store, "getTitle"));
		// The store link is built from the running package name.
		assertEquals("http://play.google.com/store/apps/details?id=com.g5e.secretsociety", Engine.call(store, "getAppLink"));
		idle();
		// After connecting, the store reports handle 7, no product, state 2 on its own, before the
		// test asks anything.
		assertEquals("[7 null 2]", Engine.calls("kdHandleRequestStateChanged").toString()); // restore on connect

		KDNativeStore.Product gold = product(store, "gold");
		assertEquals("Gold", gold.GetLocalizedTitle());
		// The purchase reports handle 7 with product gold and state 3, with the localized
		// purchase_canceled error fetched through the engine's getLocalized.
		KDNativeStore.Request request = Engine.call(store, "beginPurchase", gold);
		idle();
		assertEquals("7 gold 3", Engine.calls("kdHandleRequestStateChanged").get(1));
		assertEquals("purchase_canceled", request.GetLocalizedError());
		assertTrue(Engine.calls("getLocalized").contains("purchase_canceled"));

		// Finishing the request reports handle 7, gold and 0 through kdHandleFinishPurchase.
		Engine.call(store, "finishPurchase", request, true);
		assertEquals("[7 gold 0]", Engine.calls("kdHandleFinishPurchase").toString());
		Engine.call(store, "destroy");
	}

	@Test
	public void packageNameSelectsTheProvider() throws Exception
	{
		// Each pair is a package suffix and the package of the provider class it must select; any
		// unrecognized suffix selects the Google one.
		String[][] routes = { { ".amzn", "amzn" }, { ".onestore", "onestore" }, { ".huawei", "huawei" }, { ".other", "google" } };
		for (String[] route : routes)
		{
			Object store = Engine.call(buildContext("com.g5e.secretsociety" + route[0]), "kdCreateStore", 1L, "key");
			// The provider is private, so it is read by reflection.
			java.lang.reflect.Field provider = KDNativeStore.class.getDeclaredField("m_Provider");
			provider.setAccessible(true);
			assertEquals("com.g5e." + route[1] + ".KDStore", provider.get(store).getClass().getName());
		}
		// no Galaxy Store on the device: the provider's error reaches the engine as it is
		Object samsung = buildContext("com.g5e.secretsociety.samsung");
		// Error 27 from the provider is passed on unchanged as a KDNativeError.
		assertEquals(27, assertThrows(KDNativeError.class, () -> Engine.call(samsung, "kdCreateStore", 1L, "key")).getError());
	}

	@Test
	public void closedStoreNoLongerReportsToTheEngine() throws Exception
	{
		AmazonStandIn.catalog.put("coins", new Product("coins", ProductType.CONSUMABLE, "Coins", "", "$1", "", null));
		Object store = Engine.call(buildContext("com.g5e.secretsociety.amzn"), "kdCreateStore", 9L, "key");
		KDNativeStore.Product coins = product(store, "coins");
		Engine.call(store, "beginPurchase", coins);
		// Destroying the store before the looper runs means the queued purchase result must not
		// reach the engine.
		Engine.call(store, "destroy");
		idle();
		assertTrue(Engine.calls("kdHandleRequestStateChanged").isEmpty());
	}

	@Test
	public void configIsTheJsonOfTheStoreConfigMetaData() throws Exception
	{
		Bundle metaData = new Bundle();
		metaData.putString("com.g5e.secretsociety.STORE_CONFIG", "{\"SUBS_GROUPS\":[\"not a group\"]}");
		// Writes the metadata directly into the package info the package manager hands out, so
		// creation reads it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.g5e.secretsociety").applicationInfo.metaData = metaData;
		// Google's constructor reads it: a group that is no array fails the store
		RuntimeException e = assertThrows(RuntimeException.class, () -> Engine.call(Engine.context, "kdCreateStore", 1L, "key"));
		// The JSONException arrives wrapped twice in RuntimeExceptions.
		assertTrue(e.getCause().getCause() instanceof org.json.JSONException);

		metaData.putString("com.g5e.secretsociety.STORE_CONFIG", "not json");
		// Text that is not JSON at all does not fail creation.
		Engine.call(Engine.context, "kdCreateStore", 2L, "key"); // no config: defaults
	}
}
