/*
 * Tests scheduled local notifications end to end: the engine schedules them with AlarmManager,
 * firing the alarms posts them to NotificationManager, and tapping one relaunches MainActivity
 * with its tag readable. Scheduling reuses the tag as the key, so a second schedule under the same
 * tag replaces the first, and a later run of the program can still list and cancel what an earlier
 * run scheduled. Both shadows are taken from the application after the program has started.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class KDNativeNotificationTest
{
	/**
	 * Alarms the engine has scheduled, fired by hand in fireAll.
	 */
	private ShadowAlarmManager m_Alarms;
	/**
	 * Notifications posted so far, looked up by tag and id 0.
	 */
	private ShadowNotificationManager m_Posted;

	@Before
	public void setUp()
	{
		Engine.reset();
		StartProgram.start(MainActivity.class, null);
		Application app = RuntimeEnvironment.getApplication();
		m_Alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
		m_Posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void fireAll()
	{
		// Each fired alarm leaves the schedule, so the loop ends once every alarm has fired.
		while (m_Alarms.peekNextScheduledAlarm() != null)
			m_Alarms.fireAlarm(m_Alarms.peekNextScheduledAlarm());
		// Lets the work posted by the fired alarms run, so the notifications are in place when the
		// test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dueNotificationIsPostedAndTappingItLaunchesTheGameWithItsTag() throws Exception
	{
		// No launch tag is known before the game has been started from a notification.
		assertNull(Engine.call(Engine.context, "kdQueryNotificationLaunchTag"));
		// An hour ahead; the alarm must keep exactly this trigger time.
		long when = System.currentTimeMillis() + 3600000;
		Object notification = Engine.call(Engine.context, "kdCreateNotification", 7L);
		Engine.call(notification, "schedule", "energy", "Energy full", "Come back and play", when);

		assertArrayEquals(new Object[] { "energy" }, Engine.call(Engine.context, "kdQueryScheduledNotifications"));
		assertEquals(when, m_Alarms.peekNextScheduledAlarm().triggerAtTime);
		fireAll();

		// The notification is posted under its tag with id 0.
		Notification posted = m_Posted.getNotification("energy", 0);
		assertEquals(R.drawable.icon_notification, posted.getSmallIcon().getResId());
		assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and play", posted.extras.getString(Notification.EXTRA_TEXT));
		// A posted notification no longer counts as scheduled.
		assertEquals(0, ((Object[])Engine.call(Engine.context, "kdQueryScheduledNotifications")).length);

		posted.contentIntent.send();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// Starting the activity with the intent the notification sent is what makes its tag
		// readable by the engine.
		StartProgram.start(MainActivity.class, launch);
		assertEquals("energy", Engine.call(Engine.context, "kdQueryNotificationLaunchTag"));
	}

	@Test
	public void cancelledOrReplacedNotificationsAreNotPosted()
	{
		long when = System.currentTimeMillis() + 60000;
		Object energy = Engine.call(Engine.context, "kdCreateNotification", 1L);
		Engine.call(energy, "schedule", "energy", "Energy", "old text", when);
		// Rescheduling under the same tag replaces the earlier alarm, so together with gift there
		// are two, not three.
		Engine.call(energy, "schedule", "energy", "Energy", "new text", when + 1000);
		Engine.call(Engine.call(Engine.context, "kdCreateNotification", 2L), "schedule", "gift", "Gift", "A gift waits", when);
		assertEquals(2, m_Alarms.getScheduledAlarms().size());

		// the next run cancels the one the last run scheduled
		StartProgram.start(MainActivity.class, null);
		// The new run still lists both tags scheduled by the previous run.
		assertEquals(2, ((Object[])Engine.call(Engine.context, "kdQueryScheduledNotifications")).length);
		// Any notification object can cancel by tag; handle 3 cancels gift, which it never
		// scheduled.
		Engine.call(Engine.call(Engine.context, "kdCreateNotification", 3L), "cancel", "gift");
		assertArrayEquals(new Object[] { "energy" }, Engine.call(Engine.context, "kdQueryScheduledNotifications"));
		// The alarm kept for energy is the replacement's, 1000 ms later.
		assertEquals(when + 1000, m_Alarms.peekNextScheduledAlarm().triggerAtTime);
		fireAll();

		assertEquals(1, m_Posted.size());
		assertEquals("new text", m_Posted.getNotification("energy", 0).extras.getString(Notification.EXTRA_TEXT));
		// Cancelling after posting removes the posted notification too, and leaves no alarms.
		Engine.call(energy, "cancel", "energy");
		assertEquals(0, m_Posted.size());
		assertTrue(m_Alarms.getScheduledAlarms().isEmpty());
	}
}
