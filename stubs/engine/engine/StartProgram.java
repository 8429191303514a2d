// The program's start: grants what installation grants, creates the content providers, builds MainActivity under
// Robolectric (the Android host) with the engine stand-in, takes it through pause and resume, and prints what the
// engine received.
//   mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartProgram
{
	/** The normal permissions the manifest asks for: Android grants them at install (the host does not know their protection levels). */
	static final List<String> NORMAL = Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);

	/**
	 * Starts the program as Android does: the normal permissions are granted at install, the manifest's content providers
	 * are created at process start, then the activity is launched.
	 */
	public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent launch)
	{
		Application app = RuntimeEnvironment.getApplication();
		try
		{
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
			for (String p : info.requestedPermissions)
				if (NORMAL.contains(p))
					shadowOf(app).grantPermissions(p);
			for (ProviderInfo p : info.providers)
				Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
			// Robolectric registers the manifest's receivers with their actions alone; Android's filters keep their data schemes
			for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers())
				for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, r.broadcastReceiver.getClass())))
					for (int i = 0; i < f.countDataSchemes(); ++i)
						r.intentFilter.addDataScheme(f.getDataScheme(i));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		return Robolectric.buildActivity(activity, launch).setup();
	}

	@Test
	public void start() throws Exception
	{
		ActivityController<MainActivity> controller = start(MainActivity.class, null);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().resume();
		System.out.println("started: " + controller.get().getClass().getName() + ", " + Engine.calls.size() + " engine calls");
	}
}
