/*
 * Firebase messaging listener that passes new tokens and incoming messages to Pushwoosh's helper
 * first, then to the base listener.
 */
package com.g5e.xpromo;

import androidx.annotation.NonNull;

import com.amazon.A3L.messaging.FCM.messaging.A3LMessagingFCMPlatformListener;
import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.firebase.PushwooshFcmHelper;

@SuppressWarnings("unused")
public class PushNotificationFCM extends A3LMessagingFCMPlatformListener {
	@Override
	public void onNewToken(@NonNull String token) {
		PushwooshFcmHelper.onTokenRefresh(token);
		super.onNewToken(token);
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
		PushwooshFcmHelper.onMessageReceived(this.getApplicationContext(), remoteMessage);
		super.onMessageReceived(remoteMessage);
	}
}
