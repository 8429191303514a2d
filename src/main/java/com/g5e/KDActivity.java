/*
 * Base activity that keeps its window fullscreen with no title bar, shows a splash logo in its own
 * window above the app, and follows the system auto-rotate setting. onCreate registers
 * m_SystemSettingsObserver and runs it once, so the requested orientation switches between fixed
 * and sensor-driven forms at start and on every change of the setting. onAttachedToWindow adds the
 * splash unless dismissSplash already ran, dismissSplash fades and removes it, and onDestroy
 * removes a splash still showing. The decor view is passed to KDUtils.setFullscreenUiVisibility on
 * focus gain and on each system UI visibility change.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

@SuppressLint("Registered")
public class KDActivity extends Activity
{
	/**
	 * Created with the constructing thread's looper; the settings observer delivers onChange
	 * through it, and subclasses post work to it.
	 */
	protected final Handler m_Handler = new Handler();
	private ImageView m_Splash;
	/**
	 * Set by dismissSplash even before any splash exists, so a later onAttachedToWindow does not
	 * create one.
	 */
	private boolean m_SplashDismissed;

	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler)
	{
		@Override
		public boolean deliverSelfNotifications()
		{
			return true;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// Forwarding keeps both overloads on the same orientation logic.
			onChange(selfChange, null);
		}

		// Example: with auto-rotate on, a requested LANDSCAPE becomes SENSOR_LANDSCAPE; turning it
		// off maps SENSOR_LANDSCAPE back to LANDSCAPE. Orientations outside these three pairs are
		// left unchanged.
		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0)
			{
				// Unlock screen rotation
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else
			{
				// Lock screen rotation
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					KDActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	};

	public void dismissSplash()
	{
		m_SplashDismissed = true;

		ImageView splash = m_Splash;
		if (splash == null)
			return;
		// Cleared before the fade starts, so a second call returns early and onDestroy will not
		// remove the view again.
		m_Splash = null;

		// Fades alpha to zero over 600 ms; only when the animation ends is the view removed from
		// the window manager and its drawable released.
		Animator ani = ObjectAnimator.ofFloat(splash, "alpha", 0.0f);
		ani.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				getWindowManager().removeView(splash);
				splash.setImageDrawable(null);
			}
		});
		ani.setDuration(600).setInterpolator(new AccelerateInterpolator());
		ani.start();
	}

	@Override
	public void onAttachedToWindow()
	{
		if (m_Splash == null && !m_SplashDismissed)
		{
			// Splash screen
			int logoId = getResources().getIdentifier("drawable/logo", null, getPackageName());
			// getIdentifier returns 0 when no logo drawable exists, and then no splash is shown.
			if (logoId != 0)
			{
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(logoId);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// LAST_APPLICATION_WINDOW places the splash above the activity's own window; the
				// cutout mode is copied below so both cover the same area.
				WindowManager.LayoutParams l = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.TRANSLUCENT);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					l.layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;

				KDUtils.setFullscreenUiVisibility(m_Splash);
				getWindowManager().addView(m_Splash, l);
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Register as rotation policy observer and force set based on current lock status
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// Called directly once so the current setting applies at start, not only after the next
		// change.
		m_SystemSettingsObserver.onChange(true);

		// Ensure a fullscreen title-bar-less window to render into
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

		super.onCreate(savedInstanceState);
		// reapply fullscreen flags whenever the system UI visibility changes
		View rootView = getWindow().getDecorView();
		rootView.setOnSystemUiVisibilityChangeListener(visibility -> KDUtils.setFullscreenUiVisibility(rootView));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered first so no settings change reaches a destroyed activity.
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		// A splash that was never dismissed leaves with the activity.
		if (m_Splash != null)
			getWindowManager().removeView(m_Splash);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus)
			return;

		// enable immersive mode
		KDUtils.setFullscreenUiVisibility(getWindow().getDecorView());
	}
}
