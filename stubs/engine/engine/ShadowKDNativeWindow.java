// Engine stand-in: the input natives of com.g5e.KDNativeWindow. The engine takes the keyboard keys
// itself and leaves gamepad buttons to its gamepad handler; it takes every pointer, joystick and
// character event.
package engine;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDNativeWindow")
public class ShadowKDNativeWindow extends org.robolectric.shadows.ShadowSurfaceView
{
	@Implementation
	protected static boolean nativeOnCharEvent(long nativeHandle, int unicode, Object eventHandle)
	{
		Engine.record("nativeOnCharEvent", nativeHandle, unicode);
		return true;
	}

	@Implementation
	protected static void nativeOnFocusChanged(long nativeHandle, boolean hasFocus)
	{
		Engine.record("nativeOnFocusChanged", nativeHandle, hasFocus);
	}

	@Implementation
	protected static boolean nativeOnGamepadEvent(long nativeHandle, int action, int keyCode, Object eventHandle)
	{
		Engine.record("nativeOnGamepadEvent", nativeHandle, action, keyCode);
		return true;
	}

	@Implementation
	protected static boolean nativeOnJoystickEvent(long nativeHandle, MotionEvent event)
	{
		Engine.record("nativeOnJoystickEvent", nativeHandle, MotionEvent.actionToString(event.getActionMasked()));
		return true;
	}

	@Implementation
	protected static boolean nativeOnKeyEvent(long nativeHandle, int action, int keyCode, Object eventHandle)
	{
		Engine.record("nativeOnKeyEvent", nativeHandle, action, keyCode);
		return !KeyEvent.isGamepadButton(keyCode);
	}

	@Implementation
	protected static boolean nativeOnPointerEvent(long nativeHandle, MotionEvent event)
	{
		Engine.record("nativeOnPointerEvent", nativeHandle, MotionEvent.actionToString(event.getActionMasked()), event.getX() + "," + event.getY());
		return true;
	}

	@Implementation
	protected static void nativeOnSurfaceDestroyed(long nativeHandle)
	{
		Engine.record("nativeOnSurfaceDestroyed", nativeHandle);
	}
}
