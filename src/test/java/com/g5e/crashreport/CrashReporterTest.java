/*
 * Checks that CrashReporter's static calls reach FirebaseCrashlytics while MainActivity has
 * started it, and that none do while it is closed. report makes a log, a script exception with two
 * frames, a key and a user ID, and the tests read the results from the FirebaseCrashlytics
 * instance's public fields.
 */
package com.g5e.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.g5e.secretsociety.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import engine.Engine;
import engine.StartProgram;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest
{
	/**
	 * getInstance gives an instance that outlives each test, so setUp empties its logs,
	 * exceptions, keys and user ID.
	 */
	private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

	@Before
	public void setUp()
	{
		Engine.reset();
		crashlytics.logs.clear();
		crashlytics.exceptions.clear();
		crashlytics.keys.clear();
		crashlytics.userId = null;
	}

	private static void report()
	{
		Engine.call(CrashReporter.class, "log", "level 3 loaded");
		// The three arrays are read index by index: function, file and line form one
		// StackTraceElement with class name Script, so index 0 becomes onTap in ui.lua at 42.
		Engine.call(CrashReporter.class, "reportException", "nil value", new String[] { "onTap", "main" }, new String[] { "ui.lua", "main.lua" }, new int[] { 42, 7 });
		Engine.call(CrashReporter.class, "setKeyValue", "level", "3");
		Engine.call(CrashReporter.class, "setUserID", "player-9");
	}

	@Test
	public void scriptErrorsReachCrashlytics()
	{
		StartProgram.start(MainActivity.class, null);
		// Starting MainActivity initializes the reporter, so isInitializationFailed is false.
		assertFalse(CrashReporter.isInitializationFailed());
		report();
		assertEquals(Collections.singletonList("level 3 loaded"), crashlytics.logs);
		Throwable e = crashlytics.exceptions.get(0);
		assertEquals("nil value", e.getMessage());
		assertEquals(Arrays.asList(new StackTraceElement("Script", "onTap", "ui.lua", 42), new StackTraceElement("Script", "main", "main.lua", 7)), Arrays.asList(e.getStackTrace()));
		assertEquals("3", crashlytics.keys.get("level"));
		assertEquals("player-9", crashlytics.userId);
	}

	@Test
	public void nothingIsReportedWhileClosed()
	{
		// closed is the state before init as well (MainActivity closes it in onDestroy)
		CrashReporter.close();
		// Once closed, isInitializationFailed reports true and report leaves every field empty.
		assertTrue(CrashReporter.isInitializationFailed());
		report();
		assertTrue(crashlytics.logs.isEmpty() && crashlytics.exceptions.isEmpty() && crashlytics.keys.isEmpty());
		assertNull(crashlytics.userId);

		// After a new start reporting works again, and the three frame arrays may be null.
		StartProgram.start(MainActivity.class, null);
		Engine.call(CrashReporter.class, "reportException", "no frames", null, null, null);
		assertEquals("without frames the report keeps its own stack", CrashReporter.class.getName(), crashlytics.exceptions.get(0).getStackTrace()[0].getClassName());
	}
}
