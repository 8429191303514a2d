/*
 * Checks AdjustBloatware, an IActivityListener the engine builds by reflection, against the static
 * Adjust recorder: configuration, deep links, purchase and report events, suspend and resume, and
 * the ad id. The constructor takes the app token, a sandbox flag, a udid, the purchase event
 * token, the map from report names to event tokens, and the engine context. Nothing is tracked
 * before onInitialize, so each test starts the activity, builds the listener and then initializes
 * it; setUp clears the Adjust statics the tests read, because they persist between tests.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.g5e.secretsociety.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import engine.Engine;
import engine.StartProgram;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdjustBloatwareTest
{
	/**
	 * Maps the report name tutorial_done to the event token tut123; any other name is unmapped.
	 */
	final Map<String, String> tokens = Collections.singletonMap("tutorial_done", "tut123");

	@Before
	public void setUp()
	{
		Engine.reset();
		Adjust.config = null;
		Adjust.adid = null;
		Adjust.pushToken = null;
		Adjust.globalCallbackParameters.clear();
		Adjust.deeplinks.clear();
		Adjust.events.clear();
	}

	static ActivityController<MainActivity> start(Intent launch)
	{
		ActivityController<MainActivity> controller = StartProgram.start(MainActivity.class, launch);
		// Idles so that work posted during the activity's start has run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void adjustTracksTheGame()
	{
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://launch")));
		IActivityListener adjust = Engine.create("com.g5e.xpromo.AdjustBloatware", "appkey", true, "udid-1", "buy123", tokens, Engine.context);
		// At initialize the launch intent's data becomes the first deep link; later links arrive
		// through newIntent.
		adjust.onInitialize(Engine.<Activity>call(Engine.context, "getActivity"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("appkey", Adjust.config.appToken);
		assertEquals("sandbox", Adjust.config.environment);
		assertEquals(LogLevel.VERBOSE, Adjust.config.logLevel);
		assertEquals("udid-1", Adjust.globalCallbackParameters.get("udid"));
		assertNotNull(Adjust.pushToken);
		// The push token given to Adjust is the one FirebaseMessaging returns.
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Adjust.pushToken);

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://later")));
		assertEquals(Arrays.asList(Uri.parse("secretsociety://launch"), Uri.parse("secretsociety://later")), Adjust.deeplinks);

		adjust.onPurchase(null, "gold", 499, "GPA.1");
		adjust.onReport("tutorial_done", "tutorial", new String[0]);
		AdjustEvent purchase = Adjust.events.get(0);
		assertEquals("buy123", purchase.eventToken);
		// The amount is in cents, so 499 becomes revenue 4.99 in USD, and the order id is also
		// used as the deduplication id.
		assertEquals(4.99, purchase.revenue, 1e-9);
		assertEquals("USD", purchase.currency);
		assertEquals("GPA.1", purchase.orderId);
		assertEquals("GPA.1", purchase.deduplicationId);
		// tutorial_done is turned into its token tut123 through tokens.
		assertEquals("tut123", Adjust.events.get(1).eventToken);

		adjust.onSuspend();
		assertFalse(Adjust.resumed);
		adjust.onResume();
		assertTrue(Adjust.resumed);

		Engine.call(adjust, "getAdIDAsync");
		shadowOf(Looper.getMainLooper()).idle();
		// The ad id Adjust holds is passed back to the engine through setAdID.
		assertEquals(Arrays.asList(Adjust.adid), Engine.calls("setAdID"));
	}

	@Test
	public void nothingIsTrackedBeforeInitializeWithoutProductOrUnmappedAndNoLinkAfterShutdown()
	{
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		IActivityListener adjust = Engine.create("com.g5e.xpromo.AdjustBloatware", "appkey", false, "udid-1", "buy123", tokens, Engine.context);
		// These two calls come before onInitialize and must not produce events.
		adjust.onPurchase(null, "gold", 499, "GPA.1");
		adjust.onReport("tutorial_done", "tutorial", new String[0]);
		adjust.onInitialize(Engine.<Activity>call(Engine.context, "getActivity"));
		// After initialize, a purchase with a null product and a report whose name is not in
		// tokens are both dropped.
		adjust.onPurchase(null, null, 499, "GPA.2");
		adjust.onReport("level_done", "tutorial", new String[0]);
		assertTrue(Adjust.events.isEmpty());

		assertEquals("production", Adjust.config.environment);
		// With the sandbox flag false the environment is production and no log level is set.
		assertNull(Adjust.config.logLevel);
		adjust.onShutdown();
		// After onShutdown a new VIEW intent no longer reaches Adjust as a deep link.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://later")));
		assertTrue(Adjust.deeplinks.isEmpty());
	}
}
