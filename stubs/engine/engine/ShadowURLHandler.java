// Engine stand-in: the native of com.g5e.xpromo.URLHandler.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.xpromo.URLHandler")
public class ShadowURLHandler
{
	@Implementation
	protected static void handleOpenURL(String url)
	{
		Engine.record("handleOpenURL", url);
	}
}
