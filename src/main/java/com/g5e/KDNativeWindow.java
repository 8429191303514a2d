/*
 * Bridges an Android SurfaceView to a native window addressed by m_NativeHandle: touch, hover,
 * generic motion, key and character input, focus changes and surface destruction are each
 * forwarded to a static native method together with that handle. realize() installs the view as
 * the activity's content and returns the SurfaceHolder for drawing, and setSize() fixes the
 * surface buffer size. The soft keyboard is shown or hidden through InputMethodManager, whose
 * asynchronous result updates m_IsKeyboardShown, which isKeyboardShown() reads. destroy() zeroes
 * the handle, and every later native call then receives 0.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Set only by the ResultReceiver below, after the input method reports the outcome of a show
	 * or hide request, so it lags the request itself.
	 */
	protected boolean					m_IsKeyboardShown;
	protected ResultReceiver			m_KeyboardResultReceiver;

	/**
	 * Opaque native pointer passed as the first argument of every native call; assigned by the
	 * public constructor and zeroed by destroy().
	 */
	protected long						m_NativeHandle;

	private KDNativeWindow(Context context) {
		super(context);

		setFocusableInTouchMode(true);

		// The Handler binds to the looper of the thread running the constructor, so results are
		// delivered on that thread.
		m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Any result other than the two hidden codes, including RESULT_SHOWN and
				// RESULT_UNCHANGED_SHOWN, counts as shown.
				m_IsKeyboardShown = resultCode != InputMethodManager.RESULT_HIDDEN && resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN;
			}
		};

		getHolder().addCallback( this );
	}

	/**
	 * Returns the share of the view's height, in percent, that lies outside the visible display
	 * frame; for example, a height of 2000 and a visible frame 1200 tall give (2000 - 1200) * 100
	 * / 2000 = 40.
	 */
	public int isKeyboardShown() {
		if (!m_IsKeyboardShown)
			return 0;

		Rect r = new Rect();
		getWindowVisibleDisplayFrame(r);

		return (getHeight() - r.height()) * 100 / getHeight();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo info) {
		// Requests a Done action, no fullscreen extract UI, and no suggestions, autocorrect or
		// autocomplete, with the visible-password variation added to the input type.
		info.actionId = EditorInfo.IME_ACTION_DONE;
		info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		info.inputType = (info.inputType | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) & ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT & ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;

		// A BaseInputConnection built with fullEditor false, so the view exposes no editable text
		// of its own.
		return new BaseInputConnection(this, false) {

			private final KeyEvent m_DelKeyDownEvent = new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL );
			private final KeyEvent m_DelKeyUpEvent = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL );

			@Override
			public boolean deleteSurroundingText(int leftLength, int rightLength) {
				// A deletion from the input method is replayed as a synthetic DEL press and
				// release, so native code gets the key event and, through onKeyDown, character 8.
				KDNativeWindow.this.onKeyDown(KeyEvent.KEYCODE_DEL, m_DelKeyDownEvent);
				KDNativeWindow.this.onKeyUp(KeyEvent.KEYCODE_DEL, m_DelKeyUpEvent);
				return super.deleteSurroundingText(leftLength, rightLength);
			}
		};
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if ( (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 )
			return nativeOnPointerEvent( m_NativeHandle, event );
		else if ( (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
			return nativeOnJoystickEvent( m_NativeHandle, event );
		return super.onGenericMotionEvent( event );
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
		return nativeOnPointerEvent( m_NativeHandle, event );
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return nativeOnPointerEvent( m_NativeHandle, event );
	}

	@Override
	public boolean onKeyDown(int keyCodeArg, KeyEvent event) {
		// Native code always sees the raw key first, and its result decides whether the gamepad
		// handler below is consulted.
		boolean ret = nativeOnKeyEvent( m_NativeHandle, event.getAction(), event.getKeyCode(), event );

		switch ( event.getKeyCode() ) {
			case KeyEvent.KEYCODE_ENTER:
				// Enter is delivered as character 10 and Delete as character 8, on key down only.
				nativeOnCharEvent( m_NativeHandle, 10, event );
				break;
			case KeyEvent.KEYCODE_DEL:
				nativeOnCharEvent( m_NativeHandle, 8, event );
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				// Gamepad A and B are also reported as Enter and Back keys; onKeyUp does the same,
				// so native code gets matching down and up events.
				nativeOnKeyEvent( m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event );
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				nativeOnKeyEvent( m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event );
				break;
			default: {
				// Keys without a printable character yield 0 and send no char event.
				int unicode = event.getUnicodeChar();
				if ( unicode != 0 )
					nativeOnCharEvent( m_NativeHandle, unicode, event );
			} break;
		}

		if ( ret )
			return ret;
		// Reached only when native code did not consume the raw key event.
		return nativeOnGamepadEvent( m_NativeHandle, event.getAction(), event.getKeyCode(), event );
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// An input method can deliver committed text as one KEYCODE_UNKNOWN event whose characters
		// string holds the text; each UTF-16 unit is sent as its own char event. Always returns
		// false.
		if ( KeyEvent.KEYCODE_UNKNOWN == keyCode ) {
			String chars = event.getCharacters();
			for ( int i = 0; i < chars.length(); ++i )
				nativeOnCharEvent( m_NativeHandle, chars.charAt(i), event );
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCodeArg, KeyEvent event) {
		boolean ret = nativeOnKeyEvent( m_NativeHandle, event.getAction(), event.getKeyCode(), event );

		switch ( event.getKeyCode() ) {
			case KeyEvent.KEYCODE_BUTTON_A:
				nativeOnKeyEvent( m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event );
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				nativeOnKeyEvent( m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event );
				break;
		}

		if ( ret )
			return ret;
		return nativeOnGamepadEvent( m_NativeHandle, event.getAction(), event.getKeyCode(), event );
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// On API 23 and later nothing beyond the superclass runs.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return;

		try {
			// Sets the private SurfaceView flag through reflection when the measured size differs
			// from the layout params; any failure is only printed.
			Field updateWindowFlag = SurfaceView.class.getDeclaredField( "mUpdateWindowNeeded" );
			updateWindowFlag.setAccessible( true );
			updateWindowFlag.setBoolean( this, getWidth() != getLayoutParams().width || getHeight() != getLayoutParams().height );
		} catch ( Throwable t ) {
			t.printStackTrace();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		nativeOnFocusChanged( m_NativeHandle, hasFocus );
	}

	public SurfaceHolder realize() {
		KDNativeActivity activity = (KDNativeActivity) this.getContext();

		// Fills the parent on API 23 and later or when orientation is unspecified or
		// sensor-driven; otherwise the view is sized to getDisplayMetrics, whose width and height
		// are swapped to match a requested portrait or landscape orientation.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR )
			activity.setContentView( this, new android.widget.FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL ) );
		else {
			DisplayMetrics displaySize = KDUtils.getDisplayMetrics( activity );
			activity.setContentView( this, new android.widget.FrameLayout.LayoutParams( displaySize.widthPixels, displaySize.heightPixels ) );
		}

		requestFocus();
		// If the window already has focus, the focus callback is called directly so native code
		// receives the current focus state without waiting for a change.
		if ( hasWindowFocus() )
			onWindowFocusChanged(true);

		return getHolder();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Creation and size changes need no action here; only destruction is reported to native
		// code.
		nativeOnSurfaceDestroyed( m_NativeHandle );
	}

	public void showKeyboard(int show) {
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
		// Any nonzero value shows the keyboard and zero hides it; either way the result arrives
		// later through m_KeyboardResultReceiver.
		if ( show != 0 )
			imm.showSoftInput( this, 0, m_KeyboardResultReceiver );
		else
			imm.hideSoftInputFromWindow( this.getWindowToken(), 0, m_KeyboardResultReceiver );
	}

	public void setSize(int width, int height) {
		// Fixes the surface buffer size independently of the view's layout size.
		getHolder().setFixedSize(width, height);
	}

	public KDNativeWindow(Context context, long nativeWindow) {
		this(context);
		m_NativeHandle = nativeWindow;
	}

	static native boolean nativeOnCharEvent(long nativeHandle, int unicode, Object eventHandle);
	static native void nativeOnFocusChanged(long nativeHandle, boolean hasFocus);
	static native boolean nativeOnGamepadEvent(long nativeHandle, int action, int keyCode, Object eventHandle);
	static native boolean nativeOnJoystickEvent(long nativeHandle, MotionEvent event);
	static native boolean nativeOnKeyEvent(long nativeHandle, int action, int keyCode, Object eventHandle);
	static native boolean nativeOnPointerEvent(long nativeHandle, MotionEvent event);
	static native void nativeOnSurfaceDestroyed(long nativeHandle);

	public void destroy() {
		m_NativeHandle = 0;
	}

}
