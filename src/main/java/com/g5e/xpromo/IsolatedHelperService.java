/*
 * JobIntentService that loads a native library and starts a native context. For package-removal
 * work it asks its own natively implemented binder for a playground id and sends an uninstall
 * report through the same binder. Clients that bind with the IHelperService class name as the
 * action receive that binder. onCreate loads the library before any native call, and onDestroy
 * tears down native state and then ends the process.
 */
package com.g5e.xpromo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.g5e.KDNativeContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class IsolatedHelperService extends JobIntentService {
	private KDNativeContext m_NativeContext;

	//
	// service (extends JobIntentService)
	//

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		Log.d("xpromo.helper", intent.toString());

		if ("android.intent.action.PACKAGE_FULLY_REMOVED".equals(intent.getAction())) {
			onHandleUninstall(intent);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void onHandleUninstall(Intent intent) {
		// Stays empty when the JSON cannot be fetched or has no "id"; the report is still sent.
		String playground = "";
		try {
			JSONObject o = new JSONObject(m_Binder.getPlaygroundJson());
			playground = o.getString("id");
		}
		catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			// A data URI such as "package:com.example.app" yields "com.example.app".
			String pkg = intent.getData().toString().substring("package:".length());

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			// Builds a line of the form [<UTC time> GMT] uninstall_android('<removed package>',
			// '<this package>', '<playground>').
			String event = "[" + sdf.format(new Date()) + " GMT] uninstall_android('" + pkg + "', '" + getPackageName() + "', '" + playground + "')";
			Log.d("xpromo.helper", event + "\n");
			m_Binder.sendReport("com.g5e.uninstalltracker", event + "\n");
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (IHelperService.class.getName().equals(intent.getAction())) {
			return m_Binder;
		}
		return super.onBind(intent);
	}


	//
	// lifecycle
	//

	@Override
	public void onCreate() {
		// Tries libraries in order: xpromo, xpromo_unity, the manifest's android.app.lib_name
		// meta-data, then main; only a failure to load main escapes.
		try {
			System.loadLibrary("xpromo");
		}
		catch (Throwable e) {
			try {
				System.loadLibrary("xpromo_unity");
			}
			catch (Throwable f) {
				try {
					ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
					System.loadLibrary(applicationInfo.metaData.get("android.app.lib_name").toString());
				}
				catch (Throwable g) {
					System.loadLibrary("main");
				}
			}
		}

		m_NativeContext = new KDNativeContext(this);
		m_NativeContext.start();

		// Runs after the native context has started, so native code can use it.
		nativeCreate();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		nativeDestroy();

		m_NativeContext.stop();
		m_NativeContext = null;

		super.onDestroy();

		System.runFinalizersOnExit(true);
		// The whole process ends once the service is destroyed.
		System.exit(0);
	}


	//
	// JNI
	//

	private native void nativeCreate();

	private native void nativeDestroy();


	//
	// api
	//

	public static void enqueueWork(Context context, Intent work) {
		// All work for this service shares JOB_ID 1000.
		enqueueWork(context, IsolatedHelperService.class, JOB_ID, work);
	}

	/**
	 * Binder whose two methods are implemented in native code.
	 */
	private class Impl extends IHelperService.Stub {
		@Override
		public native String getPlaygroundJson();

		@Override
		public native boolean sendReport(String channel, String data);
	}

	private final IHelperService.Stub m_Binder = new Impl();

	public static final int JOB_ID = 1000;
}
