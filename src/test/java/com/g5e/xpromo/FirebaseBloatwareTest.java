/*
 * Checks how FirebaseBloatware turns engine reports into Firebase Analytics events. A report whose
 * name is in the events map is logged under the mapped name with no parameters, and an inc_level
 * report whose parameters hold the pair level and a number is also logged as level_up with that
 * number. setUp starts the program, initializes the listener and then clears the recorded names
 * and params, so only the events from each test's own reports are compared.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

import engine.Engine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseBloatwareTest
{
	FirebaseAnalytics analytics;
	IActivityListener firebase;

	@Before
	public void setUp()
	{
		Engine.reset();
		AdjustBloatwareTest.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		Map<String, String> events = new HashMap<>();
		events.put("tutorial_done", "tutorial_complete");
		events.put("chapter", "chapter_open");
		firebase = Engine.create("com.g5e.xpromo.FirebaseBloatware", events);
		Activity activity = Engine.call(Engine.context, "getActivity");
		firebase.onInitialize(activity);
		analytics = FirebaseAnalytics.getInstance(activity);
		// Cleared after initialize so that only events caused by the test's reports remain.
		analytics.names.clear();
		analytics.params.clear();
	}

	@Test
	public void mappedEventsAndLevelUpAreLogged()
	{
		firebase.onReport("chapter", "progress", new String[0]);
		// level is not a mapped name, yet inc_level logs level_up; its parameters are key, value
		// pairs, and "7" is logged as the long 7 under level.
		firebase.onReport("level", "inc_level", new String[] { "level", "7" });
		assertEquals(Arrays.asList("chapter_open", "level_up"), analytics.names);
		assertTrue(analytics.params.get(0).isEmpty());
		assertEquals(7L, analytics.params.get(1).getLong("level"));
	}

	@Test
	public void unmappedEventsAndShortIncLevelLogNothing()
	{
		// misc is not in the map, so this report logs nothing.
		firebase.onReport("misc", "progress", new String[0]);
		firebase.onReport("misc", "inc_level", new String[] { "7" });
		// A lone "level" without a value logs no level_up, but the mapped name still logs
		// tutorial_complete.
		firebase.onReport("tutorial_done", "inc_level", new String[] { "level" });
		assertEquals(Arrays.asList("tutorial_complete"), analytics.names);
	}
}
