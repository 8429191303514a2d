/*
 * Tests PushwooshBloatware, created with an app id, and the notification extension that Pushwoosh
 * builds from the manifest's meta-data. Listener classes named under keys with the
 * com.g5e.xpromo.notification_service_listener. prefix get the messages. The tests expect messages
 * that arrive before the bloatware's onInitialize, or after its onShutdown, to be queued and
 * handed over on the next onInitialize. While resumed, onMessageReceived returns true and passes
 * the message on to no one; while suspended, listeners get it and it is shown. The extension's
 * static state outlives a test, so setUp drains and suspends it, clears the recording lists, and
 * writes meta-data straight into Robolectric's package info.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushwooshBloatwareTest
{
	/** A notification-service listener as the meta-data names one; fails after taking a message when failing is set. */
	public static class Listener implements INotificationServiceListener
	{
		/**
		 * The lists are static because the extension makes its own Listener objects from the class
		 * names, so the test can't hold them.
		 */
		static final List<PushMessage> received = new ArrayList<>(), opened = new ArrayList<>();
		static boolean failing;

		public void onMessageReceived(PushMessage message)
		{
			received.add(message);
			// The message is recorded before the throw, so a failing listener still shows that it
			// got the message.
			if (failing)
				throw new IllegalStateException("listener fails");
		}

		public void onStartActivityForPushMessage(PushMessage message)
		{
			opened.add(message);
		}
	}

	Bundle metaData;
	Activity activity;
	IActivityListener pushwoosh;

	@Before
	public void setUp()
	{
		Engine.reset();
		// messages queued by other tests' pushes are drained (to no listener) first
		PWNotificationServiceExtension.LoadListeners(RuntimeEnvironment.getApplication());
		// Each test then starts from an extension that is shut down and suspended, whatever an
		// earlier test left.
		PWNotificationServiceExtension.onShutdown();
		PWNotificationServiceExtension.onSuspend();
		Listener.received.clear();
		Listener.opened.clear();
		Listener.failing = false;
		NotificationServiceExtension.shown.clear();
		NotificationServiceExtension.opened.clear();
		String app = RuntimeEnvironment.getApplication().getPackageName();
		// Robolectric's mutable package info is edited in place, so meta-data a test puts here is
		// what extension() reads back.
		metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app).applicationInfo.metaData;
		AdjustBloatwareTest.start(new Intent(Intent.ACTION_MAIN));
		activity = Engine.call(Engine.context, "getActivity");
		// Engine.create picks the constructor with one parameter, which here takes the app id.
		pushwoosh = Engine.create("com.g5e.xpromo.PushwooshBloatware", "ABCDE-12345");
	}

	@After
	public void tearDown()
	{
		pushwoosh.onShutdown();
	}

	/** The extension as the Pushwoosh SDK creates it, from the manifest's meta-data. */
	PWNotificationServiceExtension extension() throws Exception
	{
		String name = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
			.metaData.getString("com.pushwoosh.notification_service_extension");
		// The cast fails if the meta-data names a class that is not a
		// PWNotificationServiceExtension.
		return (PWNotificationServiceExtension)Class.forName(name).getConstructor().newInstance();
	}

	static PushMessage message(String text)
	{
		Bundle data = new Bundle();
		data.putString("title", text);
		return new PushMessage(data);
	}

	@Test
	public void registersWithTheAppIdAndSendsTags()
	{
		pushwoosh.onInitialize(activity);
		Pushwoosh manager = Pushwoosh.getInstance();
		assertEquals("ABCDE-12345", manager.registeredAppId);
		// The hardware id is expected to reach the engine once, through gotHardwareID.
		assertEquals(Arrays.asList(manager.getHwid()), Engine.calls("gotHardwareID"));

		Map<String, Object> tags = new HashMap<>();
		tags.put("level", 3);
		tags.put("name", "Ann");
		// Engine.call reaches sendTags by name and one argument, whatever its access; the tag
		// values must arrive unchanged, and 3 must stay an Integer.
		Engine.call(pushwoosh, "sendTags", tags);
		assertEquals(3, manager.tags.get("level"));
		assertEquals("Ann", manager.tags.get("name"));
	}

	@Test
	public void listenersGetMessagesQueuedUntilLoadedAndWhileSuspended() throws Exception
	{
		metaData.putString("com.g5e.xpromo.notification_service_listener.main", Listener.class.getName());
		PWNotificationServiceExtension extension = extension();
		PushMessage early = message("early"), resumed = message("resumed"), suspended = message("suspended"), open = message("open");

		// Before onInitialize loads listeners, the message is held back and false is returned;
		// onInitialize then hands it over.
		assertFalse(extension.onMessageReceived(early));
		assertTrue(Listener.received.isEmpty());
		pushwoosh.onInitialize(activity);
		assertEquals(Arrays.asList(early), Listener.received);

		pushwoosh.onResume();
		// While resumed, the call returns true and neither the listener nor the shown list gets
		// the message, as the asserts below show.
		assertTrue(extension.onMessageReceived(resumed));
		pushwoosh.onSuspend();
		// Once suspended, the message goes to the listener at once and is also shown.
		assertFalse(extension.onMessageReceived(suspended));
		assertEquals(Arrays.asList(early, suspended), Listener.received);
		assertEquals(Arrays.asList(early, suspended), NotificationServiceExtension.shown);

		// Opening a message should reach both the listeners' onStartActivityForPushMessage and the
		// extension's base behaviour.
		extension.startActivityForPushMessage(open);
		assertEquals(Arrays.asList(open), Listener.opened);
		assertEquals(Arrays.asList(open), NotificationServiceExtension.opened);
	}

	@Test
	public void onlyPrefixedListenersLoadAFailingOneIsSkippedAndShutdownQueuesAgain() throws Exception
	{
		// Listeners a and b are the same class, so each delivery is recorded twice; c names no
		// class and other_listener lacks the prefix, so neither adds a record.
		metaData.putString("com.g5e.xpromo.notification_service_listener.a", Listener.class.getName());
		metaData.putString("com.g5e.xpromo.notification_service_listener.b", Listener.class.getName());
		metaData.putString("com.g5e.xpromo.notification_service_listener.c", "com.g5e.xpromo.NoSuchListener");
		metaData.putString("com.g5e.xpromo.other_listener", Listener.class.getName());
		// Each listener throws after recording, yet both record the message, so one failing
		// listener must not stop the next.
		Listener.failing = true;
		PWNotificationServiceExtension extension = extension();
		pushwoosh.onInitialize(activity);
		PushMessage first = message("first"), later = message("later");
		extension.onMessageReceived(first);
		assertEquals(Arrays.asList(first, first), Listener.received);

		// After shutdown, later is queued: the count stays at 2 until onInitialize delivers it to
		// both listeners again.
		pushwoosh.onShutdown();
		extension.onMessageReceived(later);
		assertEquals(2, Listener.received.size());
		pushwoosh.onInitialize(activity);
		assertEquals(Arrays.asList(first, first, later, later), Listener.received);
	}
}
