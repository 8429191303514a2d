/*
 * Drives the push service through Robolectric. start() launches MainActivity, installing the
 * messaging service's package only when asked. create() builds
 * com.g5e.xpromo.PushNotificationService reflectively on the engine's context and initializes it.
 * admAnswers() plays the device's messaging service: it waits for ADM's receiver, broadcasts a
 * registration result, then waits for the receiver to go. What reaches the engine is read back
 * through Engine.calls, which setUp empties before each test. The tests expect a g5_msg on a
 * launch or later intent to give gotPushMessage, a registration_id to give gotRegistrationToken,
 * and an error to give neither.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.A3L.messaging.ADM.EventReceiver;
import com.g5e.KDNativeContext;
import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest
{
	/**
	 * Package name used as the category of the registration broadcast, so that it is addressed to
	 * this app.
	 */
	static final String PKG = "com.g5e.secretsociety";

	@Before
	public void setUp()
	{
		Engine.reset();
	}

	/** Idles the main looper until done holds (other threads may be working). */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Gives up to 500 rounds of idling plus a 10 ms sleep, about 5 seconds, because
		// registration work runs on other threads; the assert after the loop fails the test if
		// done never holds.
		for (int n = 0; n < 500 && !done.getAsBoolean(); n++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean waitingForADM()
	{
		// ADM counts as waiting while some registered EventReceiver has at least one action in its
		// filter; receivers with empty filters don't count.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof EventReceiver && w.intentFilter.countActions() > 0);
	}

	/** Answers ADM's pending registration as the device's messaging service does. */
	static void admAnswers(String extra, String value) throws InterruptedException
	{
		// A broadcast sent before the receiver is registered would be delivered to no one, and the
		// second await confirms it was handled.
		await(PushNotificationServiceTest::waitingForADM);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").addCategory(PKG).putExtra(extra, value));
		await(() -> !waitingForADM());
	}

	static ActivityController<MainActivity> start(Intent launch, boolean adm) throws Exception
	{
		// the device's messaging service holds the permission ADM's receivers require of a sender
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.amazon.device.messaging.permission.SEND");
		// Only with adm does the package manager know the messaging service's package;
		// PushReceiptTest starts without it.
		if (adm)
		{
			PackageInfo info = new PackageInfo();
			info.packageName = "com.amazon.device.messaging";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		ActivityController<MainActivity> controller = StartProgram.start(MainActivity.class, launch);
		// Runs what startup posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static IActivityListener create(Activity activity) throws Exception
	{
		// Engine.context is set by kdInitNative while the activity starts, and Engine.reset clears
		// it, so create is called only after start.
		IActivityListener listener = (IActivityListener)Class.forName("com.g5e.xpromo.PushNotificationService").getDeclaredConstructor(KDNativeContext.class).newInstance(Engine.context);
		// Engine.call finds onInitialize by name and argument count, whatever its access.
		Engine.call(listener, "onInitialize", activity);
		return listener;
	}

	@Test
	public void tokenAndOpenedMessagesReachTheEngine() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("g5_msg", "{\"id\":1}");
		ActivityController<MainActivity> controller = start(launch, true);
		create(controller.get());
		shadowOf(Looper.getMainLooper()).idle();
		// The launch intent's g5_msg is expected to reach the engine, followed by true, once the
		// listener is initialized and the looper idled.
		assertEquals(List.of("{\"id\":1} true"), Engine.calls("gotPushMessage"));

		admAnswers("registration_id", "amzn1.adm-registration.v3.X");
		await(() -> !Engine.calls("gotRegistrationToken").isEmpty());
		assertEquals(List.of("amzn1.adm-registration.v3.X"), Engine.calls("gotRegistrationToken"));

		// An intent without g5_msg must add no call, so the list ends with just the two messages.
		controller.newIntent(new Intent().putExtra("other", "x"));
		controller.newIntent(new Intent().putExtra("g5_msg", "{\"id\":2}"));
		assertEquals(List.of("{\"id\":1} true", "{\"id\":2} true"), Engine.calls("gotPushMessage"));
	}

	@Test
	public void aRegistrationErrorGivesTheEngineNoToken() throws Exception
	{
		IActivityListener listener = create(start(new Intent(Intent.ACTION_MAIN), true).get());
		admAnswers("error", "INVALID_SENDER");
		// The sleep and idle give a token, were one sent, time to arrive, so the empty check below
		// means something.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.calls("gotRegistrationToken").isEmpty());
		assertTrue(Engine.calls("gotPushMessage").isEmpty());
		listener.onShutdown();
		// onShutdown is expected to take the listener out of the context's onNewIntentListeners.
		assertTrue(((KDNativeContext)Engine.context).onNewIntentListeners.isEmpty());
	}
}
