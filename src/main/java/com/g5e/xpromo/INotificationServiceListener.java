package com.g5e.xpromo;

import com.pushwoosh.notification.PushMessage;

/**
 * Told of Pushwoosh messages by PWNotificationServiceExtension; created by class name from the
 * application meta-data com.g5e.xpromo.notification_service_listener.*.
 */
public interface INotificationServiceListener
{
	void onMessageReceived(PushMessage message);

	void onStartActivityForPushMessage(PushMessage message);
}
