// Stand-in for Firebase Cloud Messaging's client (Firebase's services can't be had here). The
// registration token is made on the first request (the service would assign one) and kept.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public String token;

	public static FirebaseMessaging getInstance()
	{
		return instance;
	}

	public synchronized Task<String> getToken()
	{
		if (token == null)
			token = UUID.randomUUID().toString().replace("-", "");
		return Tasks.forResult(token);
	}
}
