/*
 * Tests the static helpers of Util as the engine calls them: install referrer, last push data,
 * device orientation, launch URL and opening a URL in a custom tab. The referrer passes through
 * two steps that must run in order: RetrieveInstallReferrer asks InstallReferrerClient on the main
 * looper and stores the raw string under KEY_REFERRER in PGPL_PREFS, then GetInstallReferrer
 * extracts the pgplReferrerId value, keeps it in the static mInstallReferrer and empties the
 * stored string. Both static fields outlive a test, so setUp clears them by reflection and
 * tearDown resets the recorded referrer.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		// Both fields are static and would otherwise keep values from an earlier test.
		for (String name : new String[] { "mInstallReferrer", "mLastCustomPushData" })
			clear(name);
		activity = StartProgram.start(MainActivity.class, null).get();
	}

	@After
	public void tearDown()
	{
		// Leaves recorded null, the state referrerIdRules relies on when it retrieves without the
		// store's service.
		InstallReferrerClient.recorded = null;
	}

	private static void clear(String field) throws Exception
	{
		Field f = Util.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private SharedPreferences prefs()
	{
		return activity.getSharedPreferences(Util.PGPL_PREFS, Context.MODE_PRIVATE);
	}

	/** The id GetInstallReferrer finds in a referrer kept by an earlier launch. */
	private String idIn(String referrer) throws Exception
	{
		// Clearing the cached id makes GetInstallReferrer parse the stored string rather than
		// return the id from a previous call.
		clear("mInstallReferrer");
		prefs().edit().putString(Util.KEY_REFERRER, referrer).commit();
		return Engine.call(Util.class, "GetInstallReferrer", Engine.context);
	}

	@Test
	public void installReferrerIsRetrievedAndItsIdRead()
	{
		// The value is URL-decoded, so %2D in "ab%2Dc" yields the id "ab-c".
		InstallReferrerClient.recorded = "utm_source=ads&pgplReferrerId=ab%2Dc&utm_medium=cpc";
		Engine.call(Util.class, "RetrieveInstallReferrer", Engine.context);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InstallReferrerClient.recorded, prefs().getString(Util.KEY_REFERRER, null));
		assertEquals("ab-c", Engine.call(Util.class, "GetInstallReferrer", Engine.context));
		// After the id is found the stored referrer becomes an empty string rather than being
		// removed, and that empty value marks the referrer as already retrieved.
		assertEquals("the stored referrer is cleared", "", prefs().getString(Util.KEY_REFERRER, null));
		assertEquals("the process keeps the id", "ab-c", Engine.call(Util.class, "GetInstallReferrer", Engine.context));

		// A second retrieve with another referrer leaves the stored empty string untouched, so the
		// client is asked only once.
		InstallReferrerClient.recorded = "pgplReferrerId=other";
		Engine.call(Util.class, "RetrieveInstallReferrer", Engine.context);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("asked once only", "", prefs().getString(Util.KEY_REFERRER, null));
	}

	@Test
	public void referrerIdRules() throws Exception
	{
		assertEquals("xyz", idIn("pgplReferrerId=xyz"));
		// A parameter without "=" gives an empty id, and so does a referrer without the parameter.
		assertEquals("", idIn("utm_source=ads&pgplReferrerId"));
		assertEquals("", idIn("utm_source=ads"));
		// When no id is found the stored string is left in place.
		assertEquals("not found: the stored referrer stays", "utm_source=ads", prefs().getString(Util.KEY_REFERRER, null));
		// A malformed percent escape gives an empty id instead of an exception.
		assertEquals("", idIn("%E0%A4%A"));

		// without the store's service nothing is kept, so a later launch asks again
		prefs().edit().clear().commit();
		Engine.call(Util.class, "RetrieveInstallReferrer", Engine.context);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().contains(Util.KEY_REFERRER));
	}

	@Test
	public void pushUrlReachesTheEngineOnlyOnStart() throws Exception
	{
		Util util = Engine.call(Util.class, "GetInstance");
		assertEquals("", Engine.call(Util.class, "GetLastCustomPushData"));
		// Only a push with onStart true sends its u URL to the engine and becomes the last custom
		// push data; the later push without it changes neither.
		util.OnPushReceived(new JSONObject().put("u", "game://gift/7").put("onStart", true));
		util.OnPushReceived(new JSONObject().put("u", "game://gift/8"));
		assertEquals(Collections.singletonList("game://gift/7"), Engine.calls("OnPushReceived"));
		assertEquals("game://gift/7", Engine.call(Util.class, "GetLastCustomPushData"));
	}

	@Test
	public void deviceOrientationFollowsTheDisplayRotation()
	{
		// Indexed by Surface rotation 0 to 3, each value is what GetDeviceOrientation must return;
		// for example ROTATION_90 gives 4.
		int[] expected = { 1, 4, 2, 3 };
		for (int rotation = Surface.ROTATION_0; rotation <= Surface.ROTATION_270; rotation++)
		{
			shadowOf(((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotation);
			assertEquals(expected[rotation], (int)Engine.call(Util.class, "GetDeviceOrientation", Engine.context));
		}
	}

	@Test
	public void launchUrlIsTheDataOfAViewIntent()
	{
		assertEquals("", Engine.call(Util.class, "GetLaunchURL", Engine.context));
		// The launch URL comes from the intent the program was started with, so the engine is
		// reset and the program restarted with a VIEW intent.
		Engine.reset();
		StartProgram.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=3")));
		assertEquals("game://open?level=3", Engine.call(Util.class, "GetLaunchURL", Engine.context));
	}

	@Test
	public void urlOpensInACustomTab()
	{
		Engine.call(Util.class, "OpenURLInCustomTabs", Engine.context, "https://example.com/news");
		Intent tab = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		assertEquals("https://example.com/news", tab.getDataString());
		// The customtabs SESSION extra is what asks a browser to open the VIEW intent as a custom
		// tab.
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
	}
}
