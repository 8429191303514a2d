// Stand-in for the Pushwoosh SDK v6 (push service): the app's hook into message handling (the SDK
// creates the class named by the com.pushwoosh.notification_service_extension meta-data). By
// default a message is left to be shown as a notification; both steps are kept for reading.
package com.pushwoosh.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationServiceExtension
{
	/** Messages left to be shown as notifications, and those opened (their activity started). */
	public static final List<PushMessage> shown = Collections.synchronizedList(new ArrayList<>());
	public static final List<PushMessage> opened = Collections.synchronizedList(new ArrayList<>());

	/** True when the app has handled the message and no notification is shown. */
	protected boolean onMessageReceived(PushMessage message)
	{
		shown.add(message);
		return false;
	}

	protected void startActivityForPushMessage(PushMessage message)
	{
		opened.add(message);
	}
}
