/*
 * Robolectric tests of the ADM messaging side. EventReceiver is fed REGISTRATION intents directly,
 * and the token, error and topic it parses are checked. ADMRemoteMessage and NotificationParams
 * are built from bundles of a3l.notification.* keys to see which values survive.
 * ADMTopicSubscriber is driven by repeated broadcast answers until its task ends, and
 * CommonNotificationBuilder's output is inspected through the built notification and its content
 * intent.
 */
package com.amazon.A3L.messaging.ADM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.A3L.messaging.ADM.messaging.ADMRemoteMessage;
import com.amazon.A3L.messaging.ADM.notification.CommonNotificationBuilder;
import com.amazon.A3L.messaging.ADM.notification.DisplayNotification;
import com.amazon.A3L.messaging.ADM.notification.NotificationParams;
import com.amazon.A3L.messaging.ADM.topicsubscription.ADMTopicSubscriber;
import com.amazon.A3L.messaging.exception.TopicUnsubscriptionException;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADMSideTest
{
	static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	Application app;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.amazon.device.messaging.permission.SEND");
	}

	/**
	 * Calls onReceive directly on a new receiver, with no registration or filter, so each check
	 * sees only that one intent.
	 */
	EventReceiver receive(Intent answer)
	{
		EventReceiver receiver = new EventReceiver();
		receiver.onReceive(app, answer);
		return receiver;
	}

	@Test
	public void registrationAndTopicAnswers()
	{
		// An error extra wins over a registration_id sent with it, and the token stays null.
		EventReceiver r = receive(new Intent(REGISTRATION).putExtra("registration_id", "id1").putExtra("error", "INVALID_SENDER"));
		assertEquals("INVALID_SENDER", r.getError());
		assertNull(r.getRegistrationToken());
		assertEquals("id1", receive(new Intent(REGISTRATION).putExtra("registration_id", "id1")).getRegistrationToken());
		// A REGISTRATION intent with neither an id nor an error counts as SERVICE_NOT_AVAILABLE,
		// as does the subscription answer below that carries no topic.
		assertEquals("SERVICE_NOT_AVAILABLE", receive(new Intent(REGISTRATION).putExtra("other", 1)).getError());
		// A Subscription extra marks a topic answer, and the topic is read back even when
		// Subscription is false.
		assertEquals("news", receive(new Intent(REGISTRATION).putExtra("Subscription", false).putExtra("topic", "news")).getTopic());
		assertEquals("SERVICE_NOT_AVAILABLE", receive(new Intent(REGISTRATION).putExtra("Subscription", true)).getError());
		// Intents whose action is not REGISTRATION set neither a token nor an error.
		r = receive(new Intent("other").putExtra("registration_id", "id1"));
		assertNull(r.getRegistrationToken());
		assertNull(r.getError());
	}

	@Test
	public void notificationKeepsTheLocalizationKeysItWasSent()
	{
		Bundle b = new Bundle();
		b.putString("a3l.notification.title", "Hello");
		b.putString("a3l.notification.title_loc_key", "greeting");
		b.putString("a3l.notification.body_loc_key", "news");
		Bundle shown = new ADMRemoteMessage.ADMRemoteMessageBuilder(b).build().getNotification().toBundle();
		assertEquals("greeting", shown.getString("a3l.notification.title_loc_key"));
		assertEquals("news", shown.getString("a3l.notification.body_loc_key"));
	}

	/** Answers on ADM's behalf until the task ends (the answer may come before the subscriber waits). */
	static void answerUntilDone(Task<?> task, Intent answer) throws InterruptedException
	{
		// Runs up to 500 rounds of 10 ms, about five seconds. Each round rebroadcasts the answer
		// and drains the main looper so the receiver runs, because the first broadcast may come
		// before the subscriber listens.
		for (int n = 0; n < 500 && !task.isComplete(); n++)
		{
			RuntimeEnvironment.getApplication().sendBroadcast(answer);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(task.isComplete());
	}

	@Test
	public void topicsAreSubscribedAndUnsubscribed() throws Exception
	{
		Intent answer = new Intent(REGISTRATION).addCategory(app.getPackageName()).putExtra("Subscription", true);
		Task<Void> subscribe = new ADMTopicSubscriber().subscribeToTopic(app, "news");
		answerUntilDone(subscribe, new Intent(answer).putExtra("topic", "news"));
		assertTrue(subscribe.isSuccessful());

		Task<Void> unsubscribe = new ADMTopicSubscriber().unsubscribeFromTopic(app, "news");
		// Subscription false with an error extra must fail the unsubscribe task with
		// TopicUnsubscriptionException, whose message is the error text.
		answerUntilDone(unsubscribe, new Intent(answer).putExtra("Subscription", false).putExtra("error", "INVALID_TOPIC"));
		assertTrue(unsubscribe.getException() instanceof TopicUnsubscriptionException);
		assertEquals("INVALID_TOPIC", unsubscribe.getException().getMessage());
		// Once both tasks have ended, no EventReceiver with actions may still be registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof EventReceiver && w.intentFilter.countActions() > 0));
	}

	@Test
	public void notificationParametersOutOfRangeAreDropped()
	{
		Bundle b = new Bundle();
		// Each of the first four values is out of range or unparsable, so its getter below returns
		// null. sticky accepts TRUE in capitals, and the loc args come from a JSON array with the
		// number turned into the string 1.
		b.putString("a3l.notification.visibility", "2");
		b.putString("a3l.notification.notification_priority", "-3");
		b.putString("a3l.notification.notification_count", "-1");
		b.putString("a3l.notification.event_time", "soon");
		b.putString("a3l.notification.sticky", "TRUE");
		b.putString("a3l.notification.body_loc_args", "[1,\"a\"]");
		NotificationParams p = new NotificationParams(b);
		assertNull(p.getVisibility());
		assertNull(p.getNotificationPriority());
		assertNull(p.getNotificationCount());
		assertNull(p.getLong("a3l.notification.event_time"));
		assertTrue(p.getBoolean("a3l.notification.sticky"));
		assertArrayEquals(new String[] { "1", "a" }, p.getLocalizationArgs("a3l.notification.body"));
		// The getters read the bundle live, so changes made to b after construction change their
		// answers: visibility -1 and count 0 are in range.
		b.putString("a3l.notification.visibility", "-1");
		b.putString("a3l.notification.notification_count", "0");
		assertEquals(Integer.valueOf(-1), p.getVisibility());
		assertEquals(Integer.valueOf(0), p.getNotificationCount());
		assertTrue(NotificationParams.isNotification(b));
		assertTrue(p.bundleWithNotificationParametersRemoved().isEmpty());
	}

	@Test
	public void clickActionOpensThatActionInTheAppAndAnUntaggedNotificationGetsAUniqueTag()
	{
		Bundle b = new Bundle();
		// An invalid colour and an unknown channel must not stop the notification being built, and
		// the channel falls back to ADM_FALLBACK_NOTIFICATION_CHANNEL.
		b.putString("a3l.notification.click_action", "com.g5e.OPEN");
		b.putString("a3l.notification.color", "not a color");
		b.putString("a3l.notification.channel_id", "missing");
		b.putString("g5_msg", "{}");
		DisplayNotification.DisplayNotificationInfo info = CommonNotificationBuilder.createNotificationInfo(app, new NotificationParams(b));
		assertTrue(info.mTag.startsWith("ADM-Notification"));
		Notification n = info.mNotificationBuilder.build();
		assertEquals(CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL, n.getChannelId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The content intent opens click_action inside the app's own package as a new, clear-top
		// task and carries the message data such as g5_msg.
		Intent target = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("com.g5e.OPEN", target.getAction());
		assertEquals(app.getPackageName(), target.getPackage());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, target.getFlags());
		assertEquals("{}", target.getStringExtra("g5_msg"));
	}
}
