// Stand-in for A3L's platform-neutral notification (Amazon's A3L library, not served). It keeps each
// field under the "a3l.notification." key an ADM message carries it under (arguments as a JSON array),
// so A3L shows it the way it shows an ADM message.
package com.amazon.A3L.messaging;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;

import java.util.Arrays;

public class Notification
{
	private final Bundle fields;

	private Notification(Bundle fields)
	{
		this.fields = fields;
	}

	/** The fields as a3l.notification.* extras. */
	public Bundle toBundle()
	{
		return new Bundle(fields);
	}

	public static class NotificationBuilder
	{
		private final Bundle fields = new Bundle();

		private NotificationBuilder put(String name, Object value)
		{
			if (value != null)
				fields.putString("a3l.notification." + name, value instanceof String[] ? new JSONArray(Arrays.asList((String[])value)).toString() : value.toString());
			return this;
		}

		public NotificationBuilder setTitle(String v) { return put("title", v); }
		public NotificationBuilder setBody(String v) { return put("body", v); }
		public NotificationBuilder setChannelId(String v) { return put("channel_id", v); }
		public NotificationBuilder setClickAction(String v) { return put("click_action", v); }
		public NotificationBuilder setColor(String v) { return put("color", v); }
		public NotificationBuilder setDefaultSound(boolean v) { return put("default_sound", v); }
		public NotificationBuilder setEventTime(Long v) { return put("event_time", v); }
		public NotificationBuilder setIcon(String v) { return put("icon", v); }
		public NotificationBuilder setImage(Uri v) { return put("image", v); }
		public NotificationBuilder setNotificationCount(Integer v) { return put("notification_count", v); }
		public NotificationBuilder setNotificationPriority(Integer v) { return put("notification_priority", v); }
		public NotificationBuilder setLocalOnly(boolean v) { return put("local_only", v); }
		public NotificationBuilder setSound(String v) { return put("sound", v); }
		public NotificationBuilder setSticky(boolean v) { return put("sticky", v); }
		public NotificationBuilder setTag(String v) { return put("tag", v); }
		public NotificationBuilder setTitleLocKey(String v) { return put("title_loc_key", v); }
		public NotificationBuilder setTitleLocArgs(String[] v) { return put("title_loc_args", v); }
		public NotificationBuilder setBodyLocKey(String v) { return put("body_loc_key", v); }
		public NotificationBuilder setBodyLocArgs(String[] v) { return put("body_loc_args", v); }
		public NotificationBuilder setVisibility(Integer v) { return put("visibility", v); }

		public Notification createNotification()
		{
			return new Notification(new Bundle(fields));
		}
	}
}
