// Stand-in for Google Play services' GoogleApiClient: the services can't run here. It connects when
// GoogleApiAvailability finds the services app on the device, keeps the APIs it is built with and tells its
// listeners on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
		private final Map<Api<?>, Object> apis = new HashMap<>();

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener)
		{
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			failedListeners.add(listener);
			return this;
		}

		public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options)
		{
			apis.put(api, options);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Builder config;
	private ConnectionResult result;

	private GoogleApiClient(Builder config)
	{
		this.config = config;
	}

	public Context getContext()
	{
		return config.context;
	}

	public void connect()
	{
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(config.context);
		// The result is stored before the listeners are told, so isConnected turns true as soon as
		// connect returns. Google's client connects asynchronously and stays unconnected until it
		// reports the connection.
		final ConnectionResult r = result = code == ConnectionResult.SUCCESS ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(code);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (r.isSuccess())
				for (ConnectionCallbacks c : config.callbacks)
					c.onConnected(null);
			else
				for (OnConnectionFailedListener l : config.failedListeners)
					l.onConnectionFailed(r);
		});
	}

	/**
	 * Returns at once with the result connect just stored, before the posted callbacks run;
	 * Google's blockingConnect waits until the connection settles.
	 */
	public ConnectionResult blockingConnect()
	{
		if (!isConnected())
			connect();
		return result;
	}

	public boolean isConnected()
	{
		return result != null && result.isSuccess();
	}

	public boolean hasConnectedApi(Api<?> api)
	{
		return isConnected() && config.apis.containsKey(api);
	}
}
