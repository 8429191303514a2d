// Stand-in for Pushwoosh's FCM hook (only Pushwoosh 4.x, another API, is served; its push service
// can't be had here): keeps the token it is given and the Pushwoosh messages (those with "pw_msg"),
// which it hands to the app's notification service extension.
package com.pushwoosh.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.notification.NotificationServiceExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PushwooshFcmHelper
{
	public static String token;
	public static final List<Map<String, String>> messages = new ArrayList<>();

	private PushwooshFcmHelper() {}

	public static void onTokenRefresh(String token)
	{
		PushwooshFcmHelper.token = token;
	}

	/** true when the message is Pushwoosh's. */
	public static boolean onMessageReceived(Context context, RemoteMessage message)
	{
		Map<String, String> data = message.getData();
		if (!data.containsKey("pw_msg"))
			return false;
		messages.add(data);
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> e : data.entrySet())
			bundle.putString(e.getKey(), e.getValue());
		NotificationServiceExtension.handle(context, bundle);
		return true;
	}
}
