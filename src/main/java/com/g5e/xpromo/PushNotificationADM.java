/*
 * Amazon Device Messaging listener that first hands every broadcast to a Pushwoosh receiver and
 * then does its own handling.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.messaging.ADM.messaging.A3LMessagingADMPlatformListener;
import com.pushwoosh.PushAmazonReceiver;

import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class PushNotificationADM extends A3LMessagingADMPlatformListener {
	final BroadcastReceiver mPushwoosh;

	public PushNotificationADM() {
		super();
		mPushwoosh = new PushAmazonReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Copies this broadcast's pending result to the Pushwoosh receiver through reflection
			// on BroadcastReceiver's declared methods. If any step fails, the error is printed and
			// super still runs.
			Method getPendingResult = BroadcastReceiver.class.getDeclaredMethod("getPendingResult");
			Method setPendingResult = BroadcastReceiver.class.getDeclaredMethod("setPendingResult", getPendingResult.getReturnType());
			setPendingResult.invoke(mPushwoosh, getPendingResult.invoke(this));

			mPushwoosh.onReceive(context, intent);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		super.onReceive(context, intent);
	}
}
