// Stand-in for Firebase messaging's RemoteMessage (Firebase's push servers can't be had here): a
// message's fields as delivered, notification fields under "gcm.n." keys, the rest its data.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage implements Parcelable
{
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle)
	{
		this.bundle = bundle;
	}

	public Map<String, String> getData()
	{
		Map<String, String> data = new HashMap<>();
		// Every key outside the gcm. and google. prefixes is kept here, with non-string values
		// turned to text. Firebase's getData keeps only string values and also drops from,
		// message_type and collapse_key.
		for (String key : bundle.keySet())
			if (!key.startsWith("gcm.") && !key.startsWith("google."))
				data.put(key, String.valueOf(bundle.get(key)));
		return data;
	}

	/** null when the message carries no notification fields. */
	public Notification getNotification()
	{
		// Only the gcm.n. prefix is checked here; Firebase also reads notification fields stored
		// under gcm.notification. keys.
		for (String key : bundle.keySet())
			if (key.startsWith("gcm.n."))
				return new Notification();
		return null;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeBundle(bundle);
	}

	public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>()
	{
		public RemoteMessage createFromParcel(Parcel in)
		{
			return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
		}

		public RemoteMessage[] newArray(int size)
		{
			return new RemoteMessage[size];
		}
	};

	public class Notification
	{
		private String s(String name)
		{
			Object value = bundle.get("gcm.n." + name);
			return value == null ? null : value.toString();
		}

		private Integer i(String name)
		{
			try { return s(name) == null ? null : Integer.valueOf(s(name)); } catch (NumberFormatException e) { return null; }
		}

		private String[] args(String name)
		{
			try
			{
				JSONArray array = new JSONArray(s(name));
				String[] result = new String[array.length()];
				for (int n = 0; n < result.length; n++)
					result[n] = array.optString(n);
				return result;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		public String getTitle() { return s("title"); }
		public String getBody() { return s("body"); }
		public String getIcon() { return s("icon"); }
		public String getSound() { return s("sound"); }
		public String getTag() { return s("tag"); }
		public String getColor() { return s("color"); }
		public String getChannelId() { return s("android_channel_id"); }
		public String getClickAction() { return s("click_action"); }
		public String getTitleLocalizationKey() { return s("title_loc_key"); }
		public String[] getTitleLocalizationArgs() { return args("title_loc_args"); }
		public String getBodyLocalizationKey() { return s("body_loc_key"); }
		public String[] getBodyLocalizationArgs() { return args("body_loc_args"); }
		public Uri getImageUrl() { return s("image") == null ? null : Uri.parse(s("image")); }
		public Integer getVisibility() { return i("visibility"); }
		public Integer getNotificationCount() { return i("notification_count"); }
		public Integer getNotificationPriority() { return i("notification_priority"); }
		public boolean getSticky() { return Boolean.parseBoolean(s("sticky")); }
		public boolean getDefaultSound() { return Boolean.parseBoolean(s("default_sound")); }
		public boolean getLocalOnly() { return Boolean.parseBoolean(s("local_only")); }
		public Long getEventTime() { try { return s("event_time") == null ? null : Long.valueOf(s("event_time")); } catch (NumberFormatException e) { return null; } }
	}
}
