/*
 * Robolectric tests that start MainActivity and drive KDNativeContext as the engine would, through
 * Engine.call and the call helper, then check the native calls Engine records by name. They cover
 * ordering on the main and global dispatch queues, and the sources of kinds 0, 1 and 2 delivering
 * data only between Start and Cancel. They also cover kdOpenURL's intents for view, dial and
 * mailto links, its failure report, and following a store link through HTTP redirects.
 */
package com.g5e;

import static com.g5e.KDNativeContextTest.call;
import static com.g5e.KDNativeContextTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;
import engine.StartProgram;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Dispatch queues and sources, and kdOpenURL. */
@RunWith(RobolectricTestRunner.class)
public class KDDispatchOpenURLTest
{
	MainActivity activity;
	Application app;

	@Before
	public void start()
	{
		Engine.reset();
		activity = StartProgram.start(MainActivity.class, null).get();
		idle();
		app = RuntimeEnvironment.getApplication();
	}

	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 500 times with 10 ms sleeps, about five seconds, and drains the main looper
		// each time so results posted back from other threads get delivered.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void mainQueueRunsWorkInOrderAndGlobalQueuesInTheBackground() throws Exception
	{
		// Main-queue work must not run until the looper is idled, and then it runs in posting
		// order.
		Engine.call(KDNativeContext.class, "dispatchMainAsync", 7L, 1L);
		Engine.call(KDNativeContext.class, "dispatchMainAsync", 7L, 2L);
		assertTrue(Engine.calls("invoke").isEmpty());
		idle();
		Engine.call(KDNativeContext.class, "dispatchMainAsync", 8L, 3L);
		// dispatchMainPump runs the pending main-queue work at once, so 8 3 follows without
		// another idle.
		Engine.call(KDNativeContext.class, "dispatchMainPump");
		assertEquals(List.of("7 1", "7 2", "8 3"), Engine.calls("invoke"));

		Engine.calls.clear();
		// Queued first but with a delay, so the async item queued after it must be invoked first.
		Engine.call(KDNativeContext.class, "dispatchGlobalAfter", 0, 1000000000L, 9L, 2L);
		Engine.call(KDNativeContext.class, "dispatchGlobalAsync", 0, 9L, 1L);
		await(() -> Engine.calls("invoke").size() == 2);
		assertEquals(List.of("9 1", "9 2"), Engine.calls("invoke"));
	}

	@Test
	public void sourcesHandDataToTheEngineUntilCancelled() throws Exception
	{
		// With the choreographer paused and a 16 ms frame delay, each idleFor of 16 ms produces
		// one frame.
		ShadowChoreographer.setPaused(true); // a frame per 16 ms of the clock, as on a device
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Object link = call("dispatchSourceCreate", 0);
		Engine.call(link, "Start", 3L);
		for (int i = 0; i < 3; ++i)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		Engine.call(link, "Cancel");
		for (int i = 0; i < 3; ++i)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		// The three frames after Start give three deliveries and the three after Cancel give none.
		assertEquals(List.of("3 1", "3 2", "3 3"), Engine.calls("kdHandleSourceData"));

		Engine.calls.clear();
		Object memory = call("dispatchSourceCreate", 1);
		// Data pushed before Start is held and handed on when Start runs, and the trim after
		// Cancel must add nothing to the expected list.
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW); // before the engine holds it
		Engine.call(memory, "Start", 4L);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		Engine.call(memory, "Cancel");
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals(List.of("4 0", "4 2", "4 0", "4 4"), Engine.calls("kdHandleSourceData"));

		Engine.calls.clear();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Sent sticky and before the source exists, so the source can pick up the current network
		// when it registers, which is before Start.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Object network = call("dispatchSourceCreate", 2);
		idle();
		Engine.call(network, "Start", 5L);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		cm.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Engine.call(network, "Cancel");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// One delivery each for the state from before Start, the mobile network and no network,
		// and none for the broadcast after Cancel.
		assertEquals(List.of("5 4", "5 8", "5 1"), Engine.calls("kdHandleSourceData"));
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // granted at install, as the start does
		assertNull(call("dispatchSourceCreate", 2));
	}

	@Test
	public void openURLStartsAViewIntentAndReportsTheOutcome()
	{
		call("kdOpenURL", 1L, "https://example.com/news", null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/news", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// An intent= query parameter selects the action and is removed from the data, while other
		// parameters such as ext=12 stay.
		call("kdOpenURL", 2L, "tel:5550100?intent=android.intent.action.DIAL&ext=12", null);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100?ext=12", dial.getDataString());

		// With checkActivities on, starting an activity that has no handler fails, so the third
		// call reports 1 instead of 0.
		shadowOf(app).checkActivities(true);
		call("kdOpenURL", 3L, "https://example.com/news", null);
		assertEquals(List.of("1 0", "2 0", "3 1"), Engine.calls("kdOpenURL_done"));
	}

	@Test
	public void mailtoBecomesAnEmail()
	{
		// mailto becomes ACTION_SEND: the address goes to EXTRA_EMAIL, cc goes to EXTRA_CC, and
		// the percent-decoded subject and body go to their extras as plain text.
		call("kdOpenURL", 1L, "mailto:ann@example.com?cc=bob@example.com&subject=Hi%20there&body=See%20you", null);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "bob@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));

		// An HTML body switches the type to text/html, keeps the markup in EXTRA_HTML_TEXT and
		// puts its text content in EXTRA_TEXT.
		call("kdOpenURL", 2L, "mailto:ann@example.com?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E%3C%2Fhtml%3E", null);
		mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/html", mail.getType());
		assertEquals("<html><b>Hi</b></html>", mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
		assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertEquals(List.of("1 0", "2 0"), Engine.calls("kdOpenURL_done"));
	}

	@Test
	public void storeLinkIsFollowedThroughItsRedirects() throws Exception
	{
		String store = "https://play.google.com/store/apps/details?id=com.g5e.secretsociety";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/play.google.com/";
		// Mimics the store host on a free local port: a path ending in go redirects with 302 to
		// hop, and any other path redirects with 301 to the store page.
		server.createContext("/play.google.com/", exchange -> {
			exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getPath().endsWith("go") ? base + "hop" : store);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("go") ? 302 : 301, -1);
			exchange.close();
		});
		server.start();
		try
		{
			call("kdOpenURL", 6L, base + "go", null);
			// The redirects are followed in the background, so the result is awaited. Only the
			// final store URL is opened, and a contacting toast is shown.
			await(() -> !Engine.calls("kdOpenURL_done").isEmpty());
		}
		finally
		{
			server.stop(0);
		}
		assertEquals(List.of("6 0"), Engine.calls("kdOpenURL_done"));
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("contacting_Play Store", ShadowToast.getTextOfLatestToast());

		// a store page opens at once
		call("kdOpenURL", 7L, store, null);
		assertEquals(List.of("6 0", "7 0"), Engine.calls("kdOpenURL_done"));
		assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
