// Stand-in for Firebase messaging's service (Firebase's push servers can't be had here): the host
// starts it with a com.google.firebase.MESSAGING_EVENT intent holding a message's fields, or with a
// com.google.firebase.messaging.NEW_TOKEN intent holding "token".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && NEW_TOKEN.equals(intent.getAction()))
			onNewToken(intent.getStringExtra("token"));
		else if (intent != null && intent.getExtras() != null)
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onNewToken(String token)
	{
	}

	public void onMessageReceived(RemoteMessage message)
	{
	}
}
