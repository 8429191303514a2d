/*
 * Hosts the native side of the app on top of KDActivity. onCreate loads the native library named
 * by the "android.app.lib_name" meta-data, or "main", starts KDNativeContext and calls
 * onCreateNative. Configuration, intent, activity result, permission and inset events are
 * forwarded to the context, and pause and resume to native methods. onDestroy tears native code
 * down and exits the process. The static helpers place overlay views in a separate window when
 * given a NativeActivity, or in the content layout otherwise.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends KDActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private final KDNativeContext m_NativeContext = new KDNativeContext(this);
	// False when onCreate could not load the native library: onDestroy then skips the native calls.
	private boolean m_NativeLoaded = false;
	private final BackupManager m_BackupManager = new BackupManager(this);

	public static void addContentView(Activity context, View view)
	{
		if (context instanceof NativeActivity)
		{
			WindowManager.LayoutParams l = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_FULLSCREEN |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
					PixelFormat.TRANSPARENT);

			// Match the activity's system UI flags so the added window stays fullscreen.
			view.setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				l.layoutInDisplayCutoutMode = context.getWindow().getAttributes().layoutInDisplayCutoutMode;

			context.getWindowManager().addView(view, l);
		}
		else
		{
			context.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));
		}
	}

	public static void removeContentView(Activity context, View view)
	{
		if (context instanceof NativeActivity)
		{
			// A view with no window token is not attached, and removeView would throw for it.
			if (view.getWindowToken() != null)
				context.getWindowManager().removeView(view);
		}
		else
		{
			// remove view from content if it is a member
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		m_NativeContext.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			String lib = KDUtils.getMetaDataString(this, "android.app.lib_name");
			// A failed load throws UnsatisfiedLinkError, caught below; the flag is set right after
			// loading, so a later failure in start or onCreateNative still leaves native teardown
			// enabled.
			System.loadLibrary(lib != null ? lib : "main");
			m_NativeLoaded = true;
			m_NativeContext.start();

			List<String> asset_libs = new ArrayList<>();
			asset_libs.add(getPackageName());
			// The array holds only the package name.
			onCreateNative(asset_libs.toArray(new String[asset_libs.size()]));
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			finish();
		}

		// Still called after finish(), since Activity requires super.onCreate to run.
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// report inset changes to the native side as a configuration change
			getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
				// Inset changes carry no Configuration, so null is passed.
				m_NativeContext.onConfigurationChanged(null);
				return v.onApplyWindowInsets(insets);
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		// Native teardown runs first and the native context stops last, when the library loaded. The
		// process then exits, so nothing survives into a new activity instance.
		if (m_NativeLoaded)
			onDestroyNative();
		super.onDestroy();
		if (m_NativeLoaded)
			m_NativeContext.stop();
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		m_NativeContext.onNewIntent(this, intent);
		// Makes getIntent return the newest intent.
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		onPauseNative();
		super.onPause();
		if (isFinishing())
			m_Handler.post(this::onDestroy);
		// Tells BackupManager the app's data changed so a backup can be scheduled.
		m_BackupManager.dataChanged();
	}

	@Override
	public void onBackPressed()
	{
		// don't terminate app on Back button!
	}

	@Override
	protected void onResume()
	{
		onResumeNative();
		super.onResume();
	}

	@Override
	public boolean onSearchRequested()
	{
		// only Amazon devices get the default search behaviour
		if ("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();
		// Returning true reports the search request as handled without opening search.
		return true;
	}

	private native void onCreateNative(String[] asset_libs);

	private native void onDestroyNative();

	private native void onPauseNative();

	private native void onResumeNative();

	@Override
	protected void attachBaseContext(Context base)
	{
		// Wraps the base context so resources use any stored language override.
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(base));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the native context.
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
