// Stand-in for A3L's FCM messaging service (Amazon's A3L library, not served): a message's
// notification is turned into an A3L notification and shown, with the message's data as the extras
// of the activity it opens.
package com.amazon.A3L.messaging.FCM.messaging;

import android.os.Bundle;

import com.amazon.A3L.messaging.ADM.notification.DisplayNotification;
import com.amazon.A3L.messaging.FCM.FCMMessagingHelper;
import com.amazon.A3L.messaging.Notification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class A3LMessagingFCMPlatformListener extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String token)
	{
		// A3L hands the token out through A3LMessaging.getToken
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		Notification notification = FCMMessagingHelper.transformFCMNotificationToA3LNotification(message.getNotification());
		if (notification == null)
			return;
		Bundle extras = notification.toBundle();
		for (Map.Entry<String, String> entry : message.getData().entrySet())
			extras.putString(entry.getKey(), entry.getValue());
		DisplayNotification.handleNotification(extras, getApplicationContext());
	}
}
