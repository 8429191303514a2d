/*
 * Checks SmartLock, the credential save, read and delete helper, as the engine reaches it: a
 * single instance fetched by GetInstance and started by Init, with results reported as
 * CallbackSave, CallbackRead and CallbackDelete records. setUp clears the static mInstance so each
 * test works on a new instance tied to its newly started activity. Each operation returns whether
 * it started, and its result arrives on the main looper, which calls idles before reading the
 * records. A read that needs the user to choose keeps a status that ResolveRead or ResolveSave
 * launches with request code 301 or 300, and the choice comes back through onActivityResult.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.g5e.KDNativeContext;
import com.g5e.secretsociety.MainActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;

import engine.Engine;
import engine.StartProgram;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartLockTest
{
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		// Resets the private static mInstance by reflection so that GetInstance builds a new
		// instance for each test.
		Field instance = SmartLock.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the program, then gets and initializes SmartLock as the engine does. */
	private SmartLock start(boolean playServices)
	{
		// The Play services package must be installed for the calls to start;
		// withoutPlayServicesEveryCallReturnsFalse relies on its absence.
		if (playServices)
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gms");
		activity = StartProgram.start(MainActivity.class, null).get();
		SmartLock lock = Engine.call(SmartLock.class, "GetInstance", Engine.context);
		Engine.call(lock, "Init");
		idle();
		return lock;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> calls(String name)
	{
		// Idles first so that callbacks posted by the last call are recorded before the list is
		// read.
		idle();
		return Engine.calls(name);
	}

	@Test
	public void savedCredentialIsReadAndDeleted()
	{
		SmartLock lock = start(true);
		assertTrue(lock.TryConnect());
		assertTrue(lock.TrySave("ann", "pw1", "https://example.com/ann.png"));
		assertEquals(Collections.singletonList("0"), calls("CallbackSave"));
		assertTrue(lock.Read());
		// A read delivers the credential as alternating key and value entries.
		assertEquals(Collections.singletonList("0 [key, ann, value, pw1]"), calls("CallbackRead"));
		assertTrue(lock.TryDelete("ann", "pw1"));
		assertTrue(lock.TryDelete("ann", "pw1"));
		// Deleting the same credential a second time reports 1, which shows that 0 is the success
		// code in these callbacks.
		assertEquals(Arrays.asList("0", "1"), calls("CallbackDelete"));
		assertTrue(lock.Read());
		// After the delete no credential is left, so the second read reports 1 with an empty list.
		assertEquals("1 []", calls("CallbackRead").get(1));
	}

	@Test
	public void aChoiceIsResolvedThroughTheActivityResult()
	{
		SmartLock lock = start(true);
		lock.TrySave("ann", "pw1", "");
		lock.TrySave("bob", "pw2", "");
		// ResolveRead returns false until a read has left a status to resolve.
		assertFalse("nothing to resolve yet", lock.ResolveRead());
		lock.Read();
		// With two saved credentials the read cannot pick one, so it reports 2 with no data and
		// keeps the status for ResolveRead.
		assertEquals(Collections.singletonList("2 []"), calls("CallbackRead"));

		assertTrue(lock.ResolveRead());
		assertEquals(301, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// While the picker is open, Read and TrySave refuse to start and ResolveSave has nothing
		// to launch.
		assertFalse(lock.Read());
		assertFalse(lock.TrySave("cid", "pw3", ""));
		assertFalse(lock.ResolveSave());
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Auth.ACTION_PICK, picker.getAction());
		List<Credential> offered = picker.getParcelableArrayListExtra(Auth.EXTRA_CREDENTIALS);
		assertEquals(2, offered.size());
		// The picker's order is not fixed, so bob is found by id.
		Credential bob = offered.get(0).getId().equals("bob") ? offered.get(0) : offered.get(1);
		// Returning bob with RESULT_OK completes the pending read as a success with bob's
		// password.
		shadowOf(activity).callOnActivityResult(301, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, bob));
		assertEquals("0 [key, bob, value, pw2]", calls("CallbackRead").get(1));

		assertTrue("a read may start again", lock.Read());
		idle();
		assertTrue(lock.ResolveRead());
		// A cancelled result reports the read as failed with no data.
		shadowOf(activity).callOnActivityResult(301, Activity.RESULT_CANCELED, null);
		assertEquals("1 []", calls("CallbackRead").get(3));

		// the status kept for a resolution serves a save as well (code 300)
		lock.Read();
		idle();
		assertTrue(lock.ResolveSave());
		assertEquals(300, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		shadowOf(activity).callOnActivityResult(300, Activity.RESULT_OK, null);
		// Three saves succeeded: the two TrySave calls and the resolution through code 300, while
		// the refused TrySave of cid adds nothing.
		assertEquals(Arrays.asList("0", "0", "0"), calls("CallbackSave"));
	}

	@Test
	public void aFailedLaunchReportsFailureAndLeavesNoResolutionPending()
	{
		SmartLock lock = start(true);
		lock.TrySave("ann", "pw1", "");
		lock.TrySave("bob", "pw2", "");
		lock.Read();
		idle();
		// From here on, starting the intent sender throws, so the launch fails.
		shadowOf(activity).setThrowIntentSenderException(true);
		assertTrue(lock.ResolveRead());
		// The failed launch is reported as a failed read, and a new Read may start at once.
		assertEquals("1 []", calls("CallbackRead").get(1));
		assertTrue(lock.Read());

		// after Shutdown an activity result no longer reaches SmartLock
		lock.Shutdown();
		shadowOf(activity).callOnActivityResult(300, Activity.RESULT_OK, null);
		// Only the two earlier saves are recorded, because the result with code 300 after Shutdown
		// adds none.
		assertEquals(Arrays.asList("0", "0"), calls("CallbackSave"));
	}

	@Test
	public void withoutPlayServicesEveryCallReturnsFalse()
	{
		SmartLock lock = start(false);
		assertFalse(lock.Read());
		assertFalse(lock.ResolveRead());
		assertFalse(lock.ResolveSave());
		assertFalse(lock.TryConnect());
		assertFalse(lock.TrySave("ann", "pw1", ""));
		assertFalse(lock.TryDelete("ann", "pw1"));
		// No operation started, so none of the three callbacks is recorded.
		assertTrue(calls("CallbackRead").isEmpty() && Engine.calls("CallbackSave").isEmpty() && Engine.calls("CallbackDelete").isEmpty());
	}
}
