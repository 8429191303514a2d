/*
 * Pushwoosh notification extension that forwards received messages and notification-open events to
 * listener classes named in manifest meta-data. Until LoadListeners has run, events queue in two
 * static lists and are replayed once loading finishes. onShutdown clears the listeners, so later
 * events queue again. onResume and onSuspend toggle a flag that decides whether onMessageReceived
 * handles a message at all.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;

public class PWNotificationServiceExtension extends NotificationServiceExtension {
	private static ArrayList<INotificationServiceListener> Listeners = new ArrayList<>();

	/**
	 * Each listener runs in its own try block, so one listener that throws does not stop delivery
	 * to the rest.
	 */
	protected static void SendMessageReceived(PushMessage message) {
		for (INotificationServiceListener target : Listeners) {
			try {
				target.onMessageReceived(message);
			}
			catch (Throwable t) {
				Log.e("PWNotificationServiceExtension", "Error: some listener can't handle 'onMessageReceived'.");
				t.printStackTrace();
			}
		}
	}

	protected static void SendStartActivityForPush(PushMessage message) {
		for (INotificationServiceListener target : Listeners) {
			try {
				target.onStartActivityForPushMessage(message);
			}
			catch (Throwable t) {
				Log.e("PWNotificationServiceExtension", "Error: some listener can't handle 'onStartActivityForPushMessage'.");
				t.printStackTrace();
			}
		}
	}

	private static ArrayList<PushMessage> OnStartActivityPendingMessage = new ArrayList<>();
	private static ArrayList<PushMessage> OnMessageReceivedPendingMessage = new ArrayList<>();

	private static boolean IsListenersLoaded = false;
	/**
	 * Starts true, so messages are handled until onResume is called.
	 */
	private static boolean IsSuspended = true;

	/**
	 * Calling this again without onShutdown in between adds each listener class a second time.
	 */
	public static void LoadListeners(Context context) {
		try {
			PackageManager pManager = context.getPackageManager();
			ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo == null) {
				return;
			}

			if (appInfo.metaData == null || appInfo.metaData.keySet() == null) {
				return;
			}

			// Any key starting with "com.g5e.xpromo.notification_service_listener." holds a class
			// name; the class is built through its no-argument constructor and must implement
			// INotificationServiceListener.
			for (String key : appInfo.metaData.keySet()) {
				if (!(key.indexOf("com.g5e.xpromo.notification_service_listener.") == 0)) {
					continue;
				}

				String className = appInfo.metaData.getString(key);
				try {
					INotificationServiceListener listener = (INotificationServiceListener) Class.forName(className).newInstance();
					Listeners.add(listener);
					Log.i("PWNotificationServiceExtension", "Listener loaded: " + className + ".");
				}
				catch (ClassNotFoundException e) {
					Log.e("PWNotificationServiceExtension", "Unable to load class: " + className + ".");
				}
			}
		}
		catch (Throwable t) {
			Log.e("PWNotificationServiceExtension", "Error while loading NotificationService Listeners");
			t.printStackTrace();
		}
		// End of loading Listeners

		IsListenersLoaded = true;

		// Queued received messages are replayed before queued start-activity events.
		for (PushMessage msg : OnMessageReceivedPendingMessage) {
			SendMessageReceived(msg);
		}
		OnMessageReceivedPendingMessage.clear();

		for (PushMessage msg : OnStartActivityPendingMessage) {
			SendStartActivityForPush(msg);
		}
		OnStartActivityPendingMessage.clear();
	}

	public static void onShutdown() {
		Listeners.clear();
		IsListenersLoaded = false;
	}

	@Override
	public boolean onMessageReceived(@NonNull PushMessage message) {
		// While resumed, the message is neither forwarded nor passed to super, and true is
		// returned.
		if (!IsSuspended) return true;
		if (IsListenersLoaded) {
			SendMessageReceived(message);
		}
		else if (!IsListenersLoaded) {
			OnMessageReceivedPendingMessage.add(message);
		}
		return super.onMessageReceived(message);
	}

	@Override
	protected void startActivityForPushMessage(@NonNull PushMessage message) {
		// The base class handles the open first; listeners are notified afterward.
		super.startActivityForPushMessage(message);

		if (IsListenersLoaded) {
			SendStartActivityForPush(message);
		}
		else if (!IsListenersLoaded) {
			OnStartActivityPendingMessage.add(message);
		}
	}

	public static void onResume() {
		IsSuspended = false;
	}

	public static void onSuspend() {
		IsSuspended = true;
	}
}
