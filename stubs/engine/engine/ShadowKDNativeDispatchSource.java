// Engine stand-in: data a dispatch source hands on.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDNativeDispatchSource")
public class ShadowKDNativeDispatchSource
{
	@Implementation
	protected static void kdHandleSourceData(long handle, long data)
	{
		Engine.record("kdHandleSourceData", handle, data);
	}
}
