// Stand-in for the Pushwoosh SDK v6 (push service): a received push message, its data as given.
package com.pushwoosh.notification;

import android.os.Bundle;

public class PushMessage
{
	public final Bundle data;

	public PushMessage(Bundle data)
	{
		this.data = data;
	}
}
