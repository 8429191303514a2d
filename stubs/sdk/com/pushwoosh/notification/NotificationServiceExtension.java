// Stand-in for the Pushwoosh SDK v6 (push service): the app's hook into message handling (handle()
// creates the class named by the com.pushwoosh.notification_service_extension meta-data, as the SDK does). By
// default a message is left to be shown as a notification; both steps are kept for reading.
package com.pushwoosh.notification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationServiceExtension
{
	/** Messages left to be shown as notifications, and those opened (their activity started). */
	public static final List<PushMessage> shown = Collections.synchronizedList(new ArrayList<>());
	public static final List<PushMessage> opened = Collections.synchronizedList(new ArrayList<>());

	private static NotificationServiceExtension instance;

	/** What the SDK does with a Pushwoosh message it receives: the app's extension gets it. */
	public static synchronized boolean handle(Context context, Bundle data)
	{
		try
		{
			if (instance == null)
			{
				String name = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.pushwoosh.notification_service_extension");
				instance = name != null ? (NotificationServiceExtension)Class.forName(name).getConstructor().newInstance() : new NotificationServiceExtension();
			}
			return instance.onMessageReceived(new PushMessage(data));
		}
		catch (ReflectiveOperationException | PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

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
