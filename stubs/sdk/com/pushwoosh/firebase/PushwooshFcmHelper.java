// Stand-in for Pushwoosh's FCM hook (only Pushwoosh 4.x, another API, is served; its push service
// can't be had here): keeps the token it is given and the Pushwoosh messages (those with "pw_msg").
package com.pushwoosh.firebase;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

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
		return true;
	}
}
