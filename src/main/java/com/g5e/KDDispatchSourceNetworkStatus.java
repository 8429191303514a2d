/*
 * Pushes a connection status value on every connectivity change broadcast, registering the
 * receiver only when a ConnectivityManager is available.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KDDispatchSourceNetworkStatus extends KDNativeDispatchSource
{
	private final ConnectivityManager connectivityManager;
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onConnectivityAction();
		}
	};

	KDDispatchSourceNetworkStatus(Context ctx)
	{
		super(ctx);
		connectivityManager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null)
			m_Context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void onConnectivityAction()
	{
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		// 1: not connected, 4: connected over Wi-Fi, 8: connected over another network
		long status = 1;
		// Example: a connected Wi-Fi network pushes 4, a connected mobile network pushes 8, and no
		// active network pushes 1.
		if (info != null && info.isConnected())
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				status = 4;
			else
				status = 8;
		}
		PushData(status);
	}

	@Override
	public void Cancel()
	{
		// The receiver is nulled after unregistering, so a second Cancel skips it and goes
		// straight to the base class.
		if (receiver != null)
		{
			m_Context.unregisterReceiver(receiver);
			receiver = null;
		}
		super.Cancel();
	}
}
