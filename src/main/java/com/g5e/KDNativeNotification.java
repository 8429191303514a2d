/*
 * Schedules local notifications by tag. The title and message are stored as a JSON array in
 * private SharedPreferences under the tag, and an RTC_WAKEUP alarm sends a broadcast to Receiver.
 * Receiver takes the stored text out and posts the notification under the tag. Tapping it
 * relaunches the app with the tag as an extra, which queryLaunch reads back. The preferences hold
 * only tags that are not yet posted, so they outlast restarts and double as the list of scheduled
 * notifications.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A local notification the engine schedules: an alarm that, when due, has Receiver post it; tapping
 * it launches the app with the notification's tag.
 */
public class KDNativeNotification
{
	static final String EXTRA_TAG = "KD_NOTIFICATION_TAG";
	private static final String PREFS = "com.g5e.KDNativeNotification";
	private static final String CHANNEL = "kd_notifications";

	private final Context m_Context;
	private long m_NativeHandle;

	public KDNativeNotification(Context context, long handle)
	{
		m_Context = context.getApplicationContext();
		m_NativeHandle = handle;
	}

	private static PendingIntent alarmIntent(Context context, String tag)
	{
		// The tag is also the intent's action, so intents for different tags do not compare equal
		// and each tag gets its own PendingIntent. The same tag yields the same one, which lets
		// set replace it and cancel find it, while FLAG_UPDATE_CURRENT refreshes the extra.
		Intent intent = new Intent(context, Receiver.class).setAction(tag).putExtra(EXTRA_TAG, tag);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Posts title and message at when (ms since the epoch), replacing a pending one of the same tag.
	 */
	void schedule(String tag, String title, String message, long when)
	{
		// The text is committed before the alarm is set, so it is stored by the time the alarm can
		// fire. Scheduling a tag again overwrites both the text and the alarm.
		m_Context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(tag, new JSONArray().put(title).put(message).toString()).commit();
		((AlarmManager)m_Context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, alarmIntent(m_Context, tag));
	}

	/**
	 * Cancels the notification of that tag, pending (also one scheduled in an earlier run) or posted.
	 */
	void cancel(String tag)
	{
		((AlarmManager)m_Context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(m_Context, tag));
		// Removing the text also covers an alarm already being delivered: Receiver then finds no
		// text and posts nothing.
		m_Context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(tag).commit();
		((NotificationManager)m_Context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, 0);
	}

	void destroy()
	{
		m_NativeHandle = 0;
	}

	/**
	 * The tag of the notification that launched the activity, or null.
	 */
	static String queryLaunch(Context context)
	{
		Intent intent = (context instanceof Activity) ? ((Activity)context).getIntent() : null;
		return intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
	}

	/**
	 * The tags of the notifications not yet posted.
	 */
	static Object[] queryScheduledNotifications(Context context)
	{
		Set<String> tags = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().keySet();
		return tags.toArray(new String[0]);
	}

	public static class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String tag = intent.getStringExtra(EXTRA_TAG);
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String text = prefs.getString(tag, null);
			if (text == null)
				return;
			// The text is removed before posting, so the tag drops out of
			// queryScheduledNotifications even when the JSON fails to parse below.
			prefs.edit().remove(tag).commit();
			JSONArray texts;
			try
			{
				texts = new JSONArray(text);
			}
			catch (JSONException e)
			{
				return;
			}

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			}
			else
				builder = new Notification.Builder(context);
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra(EXTRA_TAG, tag);
			// The request code tag.hashCode() keeps the launch PendingIntents of different tags
			// apart, since their intents differ only in an extra.
			builder.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(texts.optString(0))
				.setContentText(texts.optString(1))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			// Posted under the tag with id 0, the same pair that cancel uses to remove it.
			nm.notify(tag, 0, builder.build());
		}
	}
}
