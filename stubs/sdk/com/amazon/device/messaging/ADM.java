// Stand-in for Amazon Device Messaging's client (not served; the push service can't be had here).
// ADM is supported where the device carries the messaging service package; each request goes to that
// service as a service intent, and its answer comes back as a REGISTRATION broadcast from the host.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ADM
{
	/** The package of the device's messaging service. */
	public static final String SERVICE_PACKAGE = "com.amazon.device.messaging";

	private final Context context;

	public ADM(Context context)
	{
		this.context = context;
	}

	public boolean isSupported()
	{
		try
		{
			context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public void startRegister()
	{
		request("register", null);
	}

	public void subscribeToTopic(String topic)
	{
		request("subscribe", topic);
	}

	public void unsubscribeFromTopic(String topic)
	{
		request("unsubscribe", topic);
	}

	private void request(String what, String topic)
	{
		context.startService(new Intent(SERVICE_PACKAGE + ".intent." + what).setPackage(SERVICE_PACKAGE)
			.putExtra("app", context.getPackageName()).putExtra("topic", topic));
	}
}
