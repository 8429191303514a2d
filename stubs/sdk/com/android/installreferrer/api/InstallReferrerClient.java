// Stand-in for the Play Install Referrer library: the Play Store's referrer service can't run here. The
// store's record of this install is `recorded` (only test code sets it); with none, the service is missing
// (SERVICE_UNAVAILABLE). Answers on the main looper.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient
{
	public static final class InstallReferrerResponse
	{
		public static final int OK = 0, SERVICE_UNAVAILABLE = 1, FEATURE_NOT_SUPPORTED = 2;

		private InstallReferrerResponse() {}
	}

	public static final class Builder
	{
		public InstallReferrerClient build()
		{
			return new InstallReferrerClient();
		}
	}

	/** The referrer the Play Store recorded when this app was installed; null: no referrer service. */
	public static String recorded;

	private boolean connected;

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public void startConnection(InstallReferrerStateListener listener)
	{
		connected = recorded != null;
		int code = connected ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE;
		new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(code));
	}

	public ReferrerDetails getInstallReferrer() throws RemoteException
	{
		if (!connected)
			throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
		return new ReferrerDetails(recorded);
	}

	public void endConnection()
	{
		connected = false;
	}
}
