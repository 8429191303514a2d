/*
 * Starts MainActivity with window focus, creates a KDNativeWindow with handle 7 through
 * kdCreateWindow, and checks that it fills the content view, takes focus and hands its input to
 * the engine. Touch, mouse and joystick motion, keyboard and gamepad keys, multi-character key
 * events, focus loss and surface destruction each become nativeOn* records whose exact order is
 * asserted. The test then shows and hides the soft keyboard through showKeyboard, answers for the
 * IME through the window's result receiver, lays the window out and reads isKeyboardShown.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDNativeWindowTest
{
	/**
	 * Every event is at x 10, y 20, which is why each pointer record ends in 10.0,20.0; the source
	 * set here is what separates touchscreen, mouse and joystick events.
	 */
	private static MotionEvent motion(int action, int source)
	{
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 20, 0);
		event.setSource(source);
		return event;
	}

	private static void idle()
	{
		// Runs every main-looper task that is due now, with no clock advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void windowFillsTheActivityAndHandsInputToTheEngine()
	{
		Engine.reset();
		// The activity already has window focus when the window is created, so after realize the
		// window takes focus and is told so after the engine's first window, handle 1.
		MainActivity activity = StartProgram.start(MainActivity.class, null).windowFocusChanged(true).get();
		idle();
		KDNativeWindow window = Engine.call(Engine.context, "kdCreateWindow", 7L);
		// The holder realize returns is kept so surfaceDestroyed can be called on it later.
		SurfaceHolder holder = Engine.call(window, "realize");
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(window, content.getChildAt(0));
		assertEquals(content.getWidth(), window.getWidth());
		assertEquals(content.getHeight(), window.getHeight());
		assertTrue(window.isFocused());
		// the main window the engine realized at the start was told first
		assertEquals(Arrays.asList("1 true", "7 true"), Engine.calls("nativeOnFocusChanged"));

		// Clearing the records leaves only the input events in the list checked below.
		Engine.calls.clear();
		window.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN));
		window.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE));
		window.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE));
		window.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK));
		// Following the records: Enter, Del and A each give a key record (66, 67, 29) and then a
		// char record, while gamepad A (96) and B (97) each give their own key, a second key of 66
		// or 4, and a gamepad record.
		for (int code : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B })
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// The key up repeats the gamepad A pattern with action 1 in place of 0.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		// An event carrying the text hé gives one char record per character, 104 and 233, and no
		// key record.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "hé", 0, 0));
		// Focus loss is sent to the decor view and reaches the engine as 7 false.
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		// Calls each callback the window registered on its holder, producing
		// nativeOnSurfaceDestroyed 7.
		for (SurfaceHolder.Callback callback : shadowOf(window).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(holder);
		// keyboard keys are the engine's; gamepad buttons (A as Enter, B as Back) go on to its gamepad handler
		assertEquals(Arrays.asList(
				"nativeOnPointerEvent 7 ACTION_DOWN 10.0,20.0", "nativeOnPointerEvent 7 ACTION_HOVER_MOVE 10.0,20.0",
				"nativeOnPointerEvent 7 ACTION_SCROLL 10.0,20.0", "nativeOnJoystickEvent 7 ACTION_MOVE",
				"nativeOnKeyEvent 7 0 66", "nativeOnCharEvent 7 10", "nativeOnKeyEvent 7 0 67", "nativeOnCharEvent 7 8",
				"nativeOnKeyEvent 7 0 29", "nativeOnCharEvent 7 97",
				"nativeOnKeyEvent 7 0 96", "nativeOnKeyEvent 7 0 66", "nativeOnGamepadEvent 7 0 96",
				"nativeOnKeyEvent 7 0 97", "nativeOnKeyEvent 7 0 4", "nativeOnGamepadEvent 7 0 97",
				"nativeOnKeyEvent 7 1 96", "nativeOnKeyEvent 7 1 66", "nativeOnGamepadEvent 7 1 96",
				"nativeOnCharEvent 7 104", "nativeOnCharEvent 7 233",
				"nativeOnFocusChanged 7 false", "nativeOnSurfaceDestroyed 7"), Engine.calls);

		InputMethodManager input = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		Engine.call(window, "showKeyboard", 1);
		assertTrue(shadowOf(input).isSoftInputVisible());
		// the IME answers, and its keyboard leaves the top 470 of the window's 940 pixels visible
		window.m_KeyboardResultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
		window.layout(0, 0, 320, 940);
		idle();
		assertEquals(50, (int)Engine.call(window, "isKeyboardShown"));
		// Hiding needs an idle before the soft input reads as hidden; isKeyboardShown then returns
		// 0.
		Engine.call(window, "showKeyboard", 0);
		idle();
		assertFalse(shadowOf(input).isSoftInputVisible());
		assertEquals(0, (int)Engine.call(window, "isKeyboardShown"));
		// The size change is not checked; the test only needs it to return without throwing.
		Engine.call(window, "setSize", 640, 480);
	}
}
