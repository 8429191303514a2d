/*
 * Drives KDNativeWebWindow through the engine's call interface under Robolectric and checks what
 * reaches the engine. setUp resets the engine and starts MainActivity before each test, and open
 * creates a window with kdCreateWebWindow, realizes it and runs the main looper so the view tree
 * is in place. The first test follows one window from creation through HTML and URL loading,
 * kdfile request interception, script results, page callbacks, links, the back key, scrolling and
 * destroy. The second test checks the back key of a window made without a close button.
 * Engine.calls keeps each engine callback by name, and the assertions compare those records.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWebWindowTest
{
	/**
	 * Set in setUp; used to find the activity's content view, which must hold the window's
	 * background.
	 */
	private MainActivity m_Activity;

	@Before
	public void setUp()
	{
		Engine.reset();
		// get() returns the started activity; idle(0) then runs the tasks the start posted that
		// are already due.
		m_Activity = StartProgram.start(MainActivity.class, null).get();
		idle(0);
	}

	/**
	 * Runs main-looper tasks due within the given time: 0 runs only what is due now, while destroy
	 * needs 500 before the WebView's own destroy has happened.
	 */
	private static void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private KDNativeWebWindow open(Object... args)
	{
		// The arguments pass unchanged to kdCreateWebWindow; the first is the handle that prefixes
		// every handle* record (5 in the first test, 6 in the second), and the last is the URL
		// reported when the window is closed, or null.
		KDNativeWebWindow window = Engine.call(Engine.context, "kdCreateWebWindow", args);
		// The realize step must come before idling, so the tasks it posts run before the test
		// looks at the view hierarchy.
		Engine.call(window, "realize");
		idle(0);
		return window;
	}

	/** The back key as the WebView provider hands on a key the page leaves (Robolectric's WebView has none). */
	private static void back(KDNativeWebWindow window)
	{
		// The window must consume the key down (true). The key up's result is ignored, but the
		// pair still produces one handleUrlLoad record.
		assertTrue(window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		window.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void webWindowServesEngineFilesAndHandsLinksScriptsAndPagesToTheEngine() throws Exception
	{
		KDNativeWebWindow window = open(5L, 1, 1, "ui:close");
		// The window is not placed in content directly: its parent is a background group, whose
		// own parent is content and whose second child is the close button clicked later.
		ViewGroup content = m_Activity.findViewById(android.R.id.content), background = (ViewGroup)window.getParent();
		assertSame(content, background.getParent());
		// Asking for a close button makes the window fetch the close image once, with the argument
		// 160.
		assertEquals(Arrays.asList("160"), Engine.calls("getClosePng"));

		Engine.call(window, "loadHtml", "<p>Hello & welcome</p>");
		// The last load's data is URL-encoded, so the ampersand is compared only after Uri.decode.
		assertEquals("<p>Hello & welcome</p>", Uri.decode(shadowOf(window).getLastLoadData().data));
		Engine.call(window, "loadUrl", "kdfile://web/page.html");
		assertEquals("kdfile://web/page.html", shadowOf(window).getLastLoadedUrl());
		WebViewClient client = shadowOf(window).getWebViewClient();
		// A kdfile request is answered from the engine's files as text/html; a file that does not
		// exist gives null, which leaves the request to the WebView.
		WebResourceResponse response = client.shouldInterceptRequest(window, "kdfile:///page.html");
		assertEquals("text/html", response.getMimeType());
		try (InputStream page = response.getData())
		{
			assertEquals("<html><body>kd page</body></html>", new String(page.readAllBytes()));
		}
		// Closing the stream in the try block must match every fmmap with an fclose, so the two
		// record lists are equal.
		assertEquals(Engine.calls("fmmap"), Engine.calls("fclose"));
		assertNull(client.shouldInterceptRequest(window, "kdfile:///absent.html"));

		Engine.call(window, "runScript", "document.title", 9L);
		assertEquals("document.title", shadowOf(window).getLastEvaluatedJavascript());
		// The callback receives a JSON string literal: the quotes around it are stripped and the
		// escapes undone, so with request 9 the engine gets 9 Say "hi" \o/.
		shadowOf(window).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Say \\\"hi\\\" \\\\o/\"");
		assertEquals(Arrays.asList("9 Say \"hi\" \\o/"), Engine.calls("onScriptResult"));
		// The window itself is the object the page reaches as window.external.
		assertSame(window, shadowOf(window).getJavascriptInterface("external"));

		client.onPageStarted(window, "kdfile://web/page.html", null);
		// Each page start injects a script that routes window.open to the window's own open
		// method.
		assertEquals("window.open = window.external.open.bind(window.external)", shadowOf(window).getLastEvaluatedJavascript());
		client.onPageFinished(window, "kdfile://web/page.html");
		// Only the description of the error reaches handleReceivedError; the code -2 is not in its
		// record.
		client.onReceivedError(window, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/");
		// A ui: link is consumed and an https link is not, yet both are still reported to
		// handleUrlLoad, as the first two records below show.
		assertTrue(client.shouldOverrideUrlLoading(window, "ui:shop"));
		assertFalse(client.shouldOverrideUrlLoading(window, "https://example.com/"));
		back(window);
		// The back key and the close button each report the close URL given at creation, giving
		// the two last ui:close records.
		background.getChildAt(1).performClick();
		assertEquals(Arrays.asList("5"), Engine.calls("handlePageStarted"));
		assertEquals(Arrays.asList("5"), Engine.calls("handlePageFinished"));
		assertEquals(Arrays.asList("5 net::ERR_NAME_NOT_RESOLVED"), Engine.calls("handleReceivedError"));
		assertEquals(Arrays.asList("5 ui:shop", "5 https://example.com/", "5 ui:close", "5 ui:close"), Engine.calls("handleUrlLoad"));

		// While scrolling is disabled, scrollTo leaves scrollY at 0; once it is enabled the same
		// call reaches 100.
		assertFalse(Engine.call(window, "setScrollingEnabled", false));
		window.scrollTo(0, 100);
		assertEquals(0, window.getScrollY());
		Engine.call(window, "setScrollingEnabled", true);
		window.scrollTo(0, 100);
		assertEquals(100, window.getScrollY());

		// Read before destroy, since destroy passes this handle to dismissSplash.
		long splash = window.m_SplashHandle;
		Engine.call(window, "destroy");
		assertEquals(Arrays.asList(String.valueOf(splash)), Engine.calls("dismissSplash"));
		// Destroy takes the background out of the hierarchy at once, but the WebView's destroy
		// only runs once 500 ms of looper time have passed.
		assertNull(background.getParent());
		idle(500);
		assertTrue(shadowOf(window).wasDestroyCalled());
	}

	@Test
	public void backKeyOfAWindowWithoutCloseButtonGoesBackUntilThePageOffersClose()
	{
		// No close button and no close URL, so nothing calls getClosePng and the back key has no
		// close URL to report.
		KDNativeWebWindow window = open(6L, 0, 0, null);
		// With no close link on the page the back key reports ui:back; after the loaded page holds
		// a ui:close link the same key reports ui:close.
		back(window);
		Engine.call(window, "loadHtml", "<a href='ui:close'>Close</a>");
		back(window);
		assertEquals(Arrays.asList("6 ui:back", "6 ui:close"), Engine.calls("handleUrlLoad"));
	}
}
