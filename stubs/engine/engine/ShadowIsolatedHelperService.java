// Engine stand-in: the helper service's natives. The engine keeps the playground it answers with.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(className = "com.g5e.xpromo.IsolatedHelperService")
public class ShadowIsolatedHelperService
{
	/** The playground JSON the engine holds. */
	public static String playground = "{}";

	@Implementation
	protected void nativeCreate()
	{
		Engine.record("nativeCreate");
	}

	@Implementation
	protected void nativeDestroy()
	{
		Engine.record("nativeDestroy");
	}

	@Implements(className = "com.g5e.xpromo.IsolatedHelperService$Impl")
	public static class ShadowImpl extends ShadowBinder
	{
		@Implementation
		protected String getPlaygroundJson()
		{
			Engine.record("getPlaygroundJson");
			return playground;
		}

		@Implementation
		protected boolean sendReport(String channel, String data)
		{
			Engine.record("sendReport", channel, data);
			return true;
		}
	}
}
