/*
 * Exercises the platform services the engine reaches through named calls on Engine.context:
 * languages and their override, display metrics and safe area, idle timer, vibration, user
 * country, message boxes, permissions, wake locks and content file descriptors. Each test starts
 * from Engine.reset and a freshly started MainActivity, and drains the main looper whenever work
 * is posted there. Results come back either as the call's return value or as the list Engine.calls
 * returns for a name. Locale changes are undone after each test because LocaleList's default is
 * process-wide.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.ViewRootImpl;
import android.view.WindowManager;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The platform services the engine calls on KDNativeContext. */
@RunWith(RobolectricTestRunner.class)
public class KDNativeContextTest
{
	/** A content provider serving the files of the app's files directory. */
	public static class FilesProvider extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}
	}

	/**
	 * Kept so tests can push a configuration change through the same activity the engine is bound
	 * to.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start()
	{
		Engine.reset();
		// Clears cached display metrics so a size from an earlier test's qualifiers cannot leak
		// into this one.
		KDUtils.invalidateDisplayMetrics(null);
		controller = StartProgram.start(MainActivity.class, null);
		// Runs whatever the activity posted to the main looper during startup before any test
		// queries the engine.
		idle();
		activity = controller.get();
	}

	@After
	public void restoreLocales()
	{
		// Tests set the default locale list themselves; without this reset, later tests would see
		// their languages.
		LocaleList.setDefault(new LocaleList(Locale.US));
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Generic helper: the return type is inferred from the assignment or cast at the call site, so
	 * a wrong cast fails only at runtime.
	 */
	static <T> T call(String name, Object... args)
	{
		return Engine.call(Engine.context, name, args);
	}

	@Test
	public void enumLanguagesMatchesUserLocalesAgainstLocaleConfig()
	{
		// The duplicate de-DE shows up once and ja-JP drops out, so the answer keeps the user's
		// order but only tags present in the locale config.
		LocaleList.setDefault(LocaleList.forLanguageTags("ja-JP,de-DE,fr-FR,de-DE"));
		assertArrayEquals(new String[] { "de-DE", "fr-FR" }, call("enumLanguages"));
		// de-AT does not match de-DE, so with no exact match the answer falls back to en-US.
		LocaleList.setDefault(LocaleList.forLanguageTags("ja-JP,de-AT"));
		assertArrayEquals(new String[] { "en-US" }, call("enumLanguages"));
	}

	@Test
	public void languageOverrideIsKeptAndAppliedWhenApplicationAndActivityAttach()
	{
		assertNull(call("getPrimaryLanguageOverride"));
		call("setPrimaryLanguageOverride", "de-DE");
		assertEquals("de-DE", call("getPrimaryLanguageOverride"));

		// A newly started activity must pick up the stored override in its configuration.
		MainActivity next = StartProgram.start(MainActivity.class, null).get();
		assertEquals(Locale.GERMANY, next.getResources().getConfiguration().getLocales().get(0));
		Application app = new com.g5e.secretsociety.Application();
		// Calls Application.attach reflectively with the real base context, as the system would,
		// to check the override also reaches the application's resources.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		assertEquals(Locale.GERMANY, app.getResources().getConfiguration().getLocales().get(0));

		// a KD_LOCALE preference left by an older version moves to LocaleManager
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KD_LOCALE", "fr-FR").commit();
		// Reading the override moves the old preference: it is returned once and then removed from
		// the preferences.
		assertEquals("fr-FR", call("getPrimaryLanguageOverride"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("KD_LOCALE"));
		// The cast passes null as a single argument rather than as a null varargs array; a null
		// override clears it.
		call("setPrimaryLanguageOverride", (Object)null);
		assertNull(call("getPrimaryLanguageOverride"));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void displayAttributesAndTheirChangesReachTheEngine()
	{
		// With w360dp-h800dp the density is 160 dpi, so dp and pixels coincide and width and
		// height are 360 and 800.
		assertEquals(160, (int)call("kdQueryAttrib_DPI"));
		assertEquals(360, (int)call("kdQueryAttrib_WIDTH"));
		assertEquals(800, (int)call("kdQueryAttrib_HEIGHT"));
		// no cutout known: a quarter of the length beyond 16:9 is inset on each long side
		assertArrayEquals(new int[] { 0, 40, 360, 720 }, call("kdQueryAttrib_SAFEAREA"));
		assertFalse(KDUtils.isTabletDisplay(activity));

		// Rotating to landscape must notify the engine once and swap the axes, so the 40-pixel
		// inset moves to the left and right ends.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertEquals(1, Engine.calls("kdDisplayChanged").size());
		assertEquals(800, (int)call("kdQueryAttrib_WIDTH"));
		assertArrayEquals(new int[] { 40, 0, 720, 360 }, call("kdQueryAttrib_SAFEAREA"));

		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
		// A 60-pixel cutout on the left edge replaces the 16:9 rule: the area becomes x 60 and
		// width 800 − 60 = 740, and the engine is notified a second time.
		state.setDisplayCutout(new DisplayCutout(Insets.of(60, 0, 0, 0), new Rect(0, 100, 60, 200), null, null, null));
		root.getInsetsController().onStateChanged(state);
		idle();
		assertEquals(2, Engine.calls("kdDisplayChanged").size());
		assertArrayEquals(new int[] { 60, 0, 740, 360 }, call("kdQueryAttrib_SAFEAREA"));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void deviceQueriesAnswerFromTheDevice()
	{
		// An 800dp by 1280dp display counts as a tablet, whereas the 360dp by 800dp one above does
		// not.
		assertTrue(KDUtils.isTabletDisplay(activity));

		assertTrue(call("kdGetIdleTimerState"));
		// Turning the idle timer off must set FLAG_KEEP_SCREEN_ON on the activity's window, and
		// turning it back on must report true again.
		call("kdSetIdleTimerState", false);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(call("kdGetIdleTimerState"));
		call("kdSetIdleTimerState", true);
		assertTrue(call("kdGetIdleTimerState"));

		assertTrue(call("kdGetVibrateAvailability"));
		// Availability is read from the device's Vibrator each time, so the change made on the
		// shadow shows up at once.
		shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
		assertFalse(call("kdGetVibrateAvailability"));

		// SIM country first, then the network's (not on CDMA), then the locale's
		ShadowTelephonyManager tm = shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
		// Trace: with no SIM or network country the answer is the locale's "us"; a network country
		// DE gives "de"; a CDMA phone ignores the network and falls back to "us"; a SIM country FR
		// wins as "fr".
		assertEquals("us", call("getUserCountry"));
		tm.setNetworkCountryIso("DE");
		assertEquals("de", call("getUserCountry"));
		tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("us", call("getUserCountry"));
		tm.setSimCountryIso("FR");
		assertEquals("fr", call("getUserCountry"));
	}

	@Test
	public void messageBoxReportsTheButtonOrADismissOnce()
	{
		// Three labels map to the positive, negative and neutral buttons in that order, which is
		// why Later appears as the neutral button.
		call("kdShowMessage", "Title", "Text", new String[] { "Yes", "No", "Later" }, 9L);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// Clicking No, the second label, reports handle 9 with index 1 and closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("9 1"), Engine.calls("kdShowMessageNative"));

		call("kdShowMessage", "Title", "Text", new String[] { "OK" }, 10L);
		dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismiss after the click must not report a second time: handle 10 appears once, with
		// index 0.
		dialog.dismiss();
		idle();
		// A dialog without buttons that is cancelled reports index −1 for handle 11.
		call("kdShowMessage", "Title", "Text", null, 11L);
		ShadowAlertDialog.getLatestDialog().cancel();
		idle();
		assertEquals(List.of("9 1", "10 0", "11 -1"), Engine.calls("kdShowMessageNative"));
	}

	/** The system's answer to the permission request the activity made last. */
	void answer(String permission, int result)
	{
		// Feeds the permission result back to the activity as the intent the system would return
		// for the request the activity started last.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}

	@Test
	public void permissionsAreCheckedAndRequestsResolvedByTheResult() throws Exception
	{
		String camera = Manifest.permission.CAMERA;
		// The camera permission is not granted at first, and a denied request resolves the future
		// to −1.
		assertFalse(call("checkPermission", camera));
		Future<Integer> denied = call("promisePermissions", (Object)new String[] { camera });
		idle();
		answer(camera, PackageManager.PERMISSION_DENIED);
		assertEquals(-1, (int)denied.get(1, TimeUnit.SECONDS));

		// off the main thread requestPermission waits for the answer
		FutureTask<Boolean> granted = new FutureTask<>(() -> call("requestPermission", camera));
		new Thread(granted).start();
		// Waits until the activity has started the permission request, so the answer below is not
		// delivered before it exists.
		KDDispatchOpenURLTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The grant must be in place before the answer so that checkPermission afterwards reports
		// true.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
		answer(camera, PackageManager.PERMISSION_GRANTED);
		assertTrue(granted.get(5, TimeUnit.SECONDS));
		assertTrue(call("checkPermission", camera));
	}

	@Test
	public void operationsHoldAWakeLockAndContentUrisOpen() throws Exception
	{
		// The lock returned for the named operation is held until the same object is passed back
		// to endOperation.
		PowerManager.WakeLock lock = call("beginOperation", "save");
		assertTrue(lock.isHeld());
		call("endOperation", lock);
		assertFalse(lock.isHeld());

		Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), "saved".getBytes());
		// Registers FilesProvider under the authority used in the URI, so openContentFd reaches
		// its openFile.
		Robolectric.setupContentProvider(FilesProvider.class, "com.g5e.secretsociety.files");
		int fd = call("openContentFd", "content://com.g5e.secretsociety.files/save.dat", "r");
		// The returned int is a raw descriptor number; reading it through /proc/self/fd shows it
		// refers to the file written above.
		assertEquals("saved", new String(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd))));
	}
}
