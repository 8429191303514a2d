// Stand-in for A3L's ADM message receiver (Amazon's A3L library, not served): an ADM message that
// carries a3l.notification.* fields is shown as a notification; registration answers are taken by
// the EventReceiver that waits for them.
package com.amazon.A3L.messaging.ADM.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.notification.DisplayNotification;

public class A3LMessagingADMPlatformListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!"com.amazon.device.messaging.intent.RECEIVE".equals(intent.getAction()) || intent.getExtras() == null)
			return;
		Bundle message = new ADMMessagingHelper().transformADMMessageIntoIntent(intent).getExtras();
		if (new ADMRemoteMessage.ADMRemoteMessageBuilder(message).build().getNotification() != null)
			DisplayNotification.handleNotification(message, context);
	}
}
