// Stand-in for Pushwoosh's notification settings (only Pushwoosh 4.x, another API, is served; its push
// service can't be had here): lazyInitPushwoosh keeps the application Pushwoosh runs in.
package com.pushwoosh.notification;

import android.content.Context;

public final class PushwooshNotificationSettings
{
	public static Context application;

	private PushwooshNotificationSettings() {}

	public static void lazyInitPushwoosh(Context context)
	{
		application = context.getApplicationContext();
	}
}
