// Stand-in for Pushwoosh's ADM receiver (only Pushwoosh 4.x, another API, is served; its push service
// can't be had here): keeps the ADM registration id and the Pushwoosh messages (those with "pw_msg"),
// which it hands to the app's notification service extension.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.notification.NotificationServiceExtension;

import java.util.ArrayList;
import java.util.List;

public class PushAmazonReceiver extends BroadcastReceiver
{
	public static String registrationId;
	public static final List<Bundle> messages = new ArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction()) && extras.containsKey("registration_id"))
			registrationId = extras.getString("registration_id");
		else if ("com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction()) && extras.containsKey("pw_msg"))
		{
			messages.add(extras);
			NotificationServiceExtension.handle(context, extras);
		}
	}
}
