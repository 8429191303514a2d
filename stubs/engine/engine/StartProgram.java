// The program's start: creates the content providers, builds MainActivity under Robolectric (the Android host) with the engine
// stand-in, takes it through pause and resume, and prints what the engine received.
//   mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartProgram
{
	/** As Android does at process start, the manifest's content providers are created first. */
	public static void createProviders() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
			Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
	}

	@Test
	public void start() throws Exception
	{
		createProviders();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		System.out.println("started: " + controller.get().getClass().getName() + ", " + Engine.calls.size() + " engine calls");
	}
}
