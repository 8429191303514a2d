// Engine stand-in: the native of com.g5e.pgpl.Util, the URL of a push message the engine receives.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.pgpl.Util")
public class ShadowPgplUtil
{
	@Implementation
	protected void OnPushReceived(String url)
	{
		Engine.record("OnPushReceived", url);
	}
}
