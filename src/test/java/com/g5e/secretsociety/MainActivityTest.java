/*
 * Starts MainActivity once and checks what it hands the engine and how it sets itself up. With
 * accelerometer rotation enabled beforehand, the start must pass environment variables through
 * kdSetenvNative, call kdInitNative before onCreateNative, realize the engine's window, create the
 * splash and request sensor orientation. Turning the rotation setting off and notifying its URI
 * must change the requested orientation, and a pause followed by a resume must reach the engine's
 * lifecycle hooks.
 */
package com.g5e.secretsociety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.g5e.KDActivity;
import com.g5e.crashreport.CrashReporter;

import engine.Engine;
import engine.StartProgram;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp()
	{
		Engine.reset();
	}

	@Test
	public void startGivesTheEngineItsEnvironmentAndLifecycle() throws Exception
	{
		// Set before the start so the activity finds rotation unlocked and requests sensor
		// orientation.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityController<MainActivity> controller = StartProgram.start(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();

		assertTrue(activity.getApplication() instanceof Application);
		List<String> env = Engine.calls("kdSetenvNative");
		assertTrue(env.contains("KD_APP_ID=com.g5e.secretsociety"));
		assertTrue(env.contains("android.app.lib_name=main"));
		// For these names only a "NAME=" entry is required, whatever its value.
		for (String name : new String[] { "KD_APK_PATH", "KD_APP_PATH", "KD_DATA_PATH", "KD_TMP_PATH", "KD_CACHE_PATH", "KD_LOCALDATA_PATH", "KD_UDID", "KD_ATTRIB_PLATFORM" })
			assertTrue(name, env.stream().anyMatch(e -> e.startsWith(name + "=")));
		// The native side must be initialized before it receives onCreate.
		assertTrue(Engine.calls.indexOf("kdInitNative") < Engine.calls.indexOf("onCreateNative [com.g5e.secretsociety]"));
		assertNotNull("the engine's main window is realized", Engine.window);
		assertFalse(CrashReporter.isInitializationFailed());

		// m_Splash is private to KDActivity, so it is read by reflection.
		Field splash = KDActivity.class.getDeclaredField("m_Splash");
		splash.setAccessible(true);
		assertNotNull(splash.get(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		// Notifying the setting's URI lets the activity's observer react, and the idle below runs
		// its callback before the check.
		activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("rotation locked", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertTrue("immersive", (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		controller.pause().resume();
		assertEquals(1, Engine.calls("onPauseNative").size());
		// The start already resumed once, so after one pause and resume the engine has seen two
		// resumes and one pause.
		assertEquals(2, Engine.calls("onResumeNative").size());
	}
}
