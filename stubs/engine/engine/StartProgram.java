// The program's start: builds MainActivity under Robolectric (the Android host) with the engine
// stand-in, takes it through pause and resume, and prints what the engine received.
//   mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.g5e.secretsociety.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartProgram
{
	@Test
	public void start()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		System.out.println("started: " + controller.get().getClass().getName() + ", " + Engine.calls.size() + " engine calls");
	}
}
