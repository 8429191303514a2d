// Stand-in for the entry point of Amazon's A3L messaging library (not served). The init provider hands
// it the application; the token comes from ADM where the device has it (registration answered by an
// ADM broadcast to the tree's EventReceiver), else from Firebase messaging through FCMRegistrar.
package com.amazon.A3L.messaging;

import android.content.Context;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.EventReceiver;
import com.amazon.A3L.messaging.FCM.registration.FCMRegistrar;
import com.amazon.A3L.messaging.exception.RegistrationException;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class A3LMessaging
{
	private static Context context;

	private A3LMessaging() {}

	public static void init(Context context)
	{
		A3LMessaging.context = context.getApplicationContext();
	}

	public static Task<String> getToken()
	{
		final TaskCompletionSource<String> token = new TaskCompletionSource<>();
		OnInitCallback callback = new OnInitCallback()
		{
			public void onInit(String status, String message, Exception exception, String result)
			{
				if ("SUCCESS".equals(status))
					token.setResult(result);
				else
					token.setException(exception);
			}
		};
		if (context == null)
			callback.onInit("FAIL", "A3L is not initialized", new RegistrationException("A3L is not initialized"), null);
		else if (new ADMMessagingHelper().isADMAvailable(context))
			registerWithADM(callback);
		else
			new FCMRegistrar().registerDevice(callback);
		return token.getTask();
	}

	private static void registerWithADM(final OnInitCallback callback)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				ADMMessagingHelper helper = new ADMMessagingHelper();
				EventReceiver receiver = helper.getRegisteredEventReceiver(context);
				try
				{
					// held until the wait starts, so an answer can't come before it
					synchronized (receiver)
					{
						new com.amazon.device.messaging.ADM(context).startRegister();
						receiver.awaitAction();
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				finally
				{
					context.unregisterReceiver(receiver);
				}
				String error = receiver.getError() != null ? receiver.getError()
					: receiver.getRegistrationToken() == null ? "ADM registration time out" : null;
				new DeviceRegistrar().sendCallBackResponse(callback, error == null ? "SUCCESS" : "FAIL", error,
					error == null ? null : new RegistrationException(error), receiver.getRegistrationToken());
			}
		}, "A3L ADM registration").start();
	}
}
