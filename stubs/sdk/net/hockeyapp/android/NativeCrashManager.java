// Stand-in for the app-supplied NativeCrashManager of HockeyApp's native crash reporting (in no SDK
// version): collects the minidumps Breakpad left in Constants.FILES_PATH; uploading them is the
// crash server's part, which is not rebuilt.
package net.hockeyapp.android;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NativeCrashManager
{
	public static final List<String> dumps = new ArrayList<>();

	public static void handleDumpFiles(Activity activity, String identifier)
	{
		File[] files = Constants.FILES_PATH != null ? new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".dmp")) : null;
		if (files != null)
			for (File f : files)
				dumps.add(f.getName());
	}
}
