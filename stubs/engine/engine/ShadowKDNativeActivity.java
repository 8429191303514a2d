// Engine stand-in: the natives of com.g5e.KDNativeActivity. Like the engine, onCreateNative has the
// main window created and realized once the activity is up.
package engine;

import android.os.Handler;
import android.os.Looper;

import com.g5e.KDNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KDNativeActivity.class)
public class ShadowKDNativeActivity extends org.robolectric.shadows.ShadowActivity
{
	@Implementation
	protected void onCreateNative(String[] asset_libs)
	{
		Engine.record("onCreateNative", (Object)asset_libs);
		new Handler(Looper.getMainLooper()).post(() -> {
			Engine.window = Engine.call(Engine.context, "kdCreateWindow", 1L);
			Engine.call(Engine.window, "realize");
		});
	}

	@Implementation
	protected void onDestroyNative()
	{
		Engine.record("onDestroyNative");
	}

	@Implementation
	protected void onPauseNative()
	{
		Engine.record("onPauseNative");
	}

	@Implementation
	protected void onResumeNative()
	{
		Engine.record("onResumeNative");
	}
}
