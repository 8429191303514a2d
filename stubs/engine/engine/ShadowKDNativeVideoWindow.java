// Engine stand-in: what com.g5e.KDNativeVideoWindow reports to the engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDNativeVideoWindow")
public class ShadowKDNativeVideoWindow extends org.robolectric.shadows.ShadowSurfaceView
{
	@Implementation
	protected static void kdHandlePlaybackFinished(long handle)
	{
		Engine.record("kdHandlePlaybackFinished", handle);
	}

	@Implementation
	protected static void kdHandleError(long handle)
	{
		Engine.record("kdHandleError", handle);
	}
}
