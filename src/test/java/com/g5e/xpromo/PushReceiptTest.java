/*
 * Checks how push messages and tokens reach Pushwoosh and show as notifications, both from ADM
 * broadcasts and from the FCM service. setUp empties Engine's records and starts MainActivity
 * through PushNotificationServiceTest.start without the messaging package, so each test begins
 * with the app running. Shown notifications are read from Robolectric's NotificationManager
 * shadow. opened() gives the intent a tap would start; the ADM test feeds that intent back through
 * newIntent to see gotPushMessage reach the engine. The FCM test builds PushNotificationFCM as a
 * service and hands it first a new-token intent, then a message intent.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.pushwoosh.PushAmazonReceiver;
import com.pushwoosh.firebase.PushwooshFcmHelper;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushwooshNotificationSettings;

import engine.Engine;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest
{
	Application app;
	NotificationManager notifications;
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		controller = PushNotificationServiceTest.start(new Intent(Intent.ACTION_MAIN), false);
	}

	/** The activity a tap on the notification opens, as the host would start it. */
	Intent opened(Notification n)
	{
		// Robolectric's PendingIntent shadow keeps the intent the PendingIntent was made from.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void initCreatesThePassiveChannelAndStartsPushwoosh()
	{
		// App start alone is expected to have made the g5_passive channel quiet, with low
		// importance and no sound.
		assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("g5_passive").getImportance());
		assertNull(notifications.getNotificationChannel("g5_passive").getSound());
		assertEquals(app, PushwooshNotificationSettings.application);
	}

	@Test
	public void admMessagesAndRegistrationReachPushwooshAndShowAsNotifications() throws Exception
	{
		PushNotificationServiceTest.create(controller.get());
		for (int i = 1; i <= 2; ++i)
		{
			// Each message arrives as ADM's RECEIVE broadcast in the app's package category, and
			// the a3l.notification extras give its title, body and channel.
			app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("a3l.notification.title", "Hello " + i).putExtra("a3l.notification.body", "Come back")
				.putExtra("a3l.notification.channel_id", "g5_passive").putExtra("g5_msg", "{\"case\":" + i + "}").putExtra("pw_msg", "1"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next message comes later
		}
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "amzn1.r"));
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// Two messages should give two notifications; the registration broadcast adds none.
		assertEquals(2, shown.size());
		for (Notification n : shown)
		{
			// The number after "Hello " tells which message a notification came from, so the test
			// doesn't rely on the list's order.
			String i = n.extras.getString(Notification.EXTRA_TITLE).substring("Hello ".length());
			assertEquals("g5_passive", n.getChannelId());
			assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
			Intent opened = opened(n);
			assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
			// The a3l extras are expected to be gone from the opened intent, while g5_msg stays,
			// as the engine call checked below shows.
			assertFalse(opened.hasExtra("a3l.notification.title"));
			assertTrue(shadowOf(n.contentIntent).isImmutable()); // as Android 12 and later require
			n.contentIntent.send(); // a tap
			// The tap starts an activity. Handing that started intent to the running activity
			// plays its arrival, and the engine's last call must then carry this notification's
			// g5_msg.
			controller.newIntent(shadowOf(app).getNextStartedActivity());
			assertEquals("gotPushMessage {\"case\":" + i + "} true", Engine.calls.get(Engine.calls.size() - 1));
		}
		// Pushwoosh's ADM receiver is expected to have kept the later message and the registration
		// id.
		assertEquals("{\"case\":2}", PushAmazonReceiver.messages.get(PushAmazonReceiver.messages.size() - 1).getString("g5_msg"));
		assertEquals("amzn1.r", PushAmazonReceiver.registrationId);
	}

	@Test
	public void fcmTokensAndMessagesReachPushwooshAndShowAsNotifications()
	{
		// Each service is built, created and given its intent through startCommand, with start ids
		// 1 and 2.
		Robolectric.buildService(PushNotificationFCM.class, new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "fcm-1")).create().startCommand(0, 1);
		// The gcm.n extras are FCM's notification fields: title, body, tag and sticky.
		Robolectric.buildService(PushNotificationFCM.class, new Intent("com.google.firebase.MESSAGING_EVENT")
			.putExtra("gcm.n.title", "Hi").putExtra("gcm.n.body", "News").putExtra("gcm.n.tag", "t2").putExtra("gcm.n.sticky", "true")
			.putExtra("g5_msg", "{\"id\":4}").putExtra("pw_msg", "1")).create().startCommand(0, 2);

		assertEquals("fcm-1", PushwooshFcmHelper.token);
		assertEquals("{\"id\":4}", PushwooshFcmHelper.messages.get(PushwooshFcmHelper.messages.size() - 1).get("g5_msg"));
		assertEquals("{\"id\":4}", NotificationServiceExtension.shown.get(NotificationServiceExtension.shown.size() - 1).data.getString("g5_msg"));
		// The notification is found by its tag t2 and id 0.
		Notification n = shadowOf(notifications).getNotification("t2", 0);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		// The message names no channel, so the notification is expected on
		// adm_fallback_notification_channel.
		assertEquals("adm_fallback_notification_channel", n.getChannelId());
		// With sticky set to true, FLAG_AUTO_CANCEL must be clear, so a tap doesn't dismiss the
		// notification.
		assertEquals(0, n.flags & Notification.FLAG_AUTO_CANCEL);
		// The intent a tap opens keeps g5_msg.
		assertEquals("{\"id\":4}", opened(n).getStringExtra("g5_msg"));
	}
}
