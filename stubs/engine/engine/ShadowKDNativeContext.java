// Engine stand-in: the natives of com.g5e.KDNativeContext.
package engine;

import com.g5e.KDNativeContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(KDNativeContext.class)
public class ShadowKDNativeContext
{
	@RealObject
	KDNativeContext real;

	@Implementation
	protected void kdInitNative()
	{
		Engine.context = real;
		Engine.record("kdInitNative");
	}

	@Implementation
	protected int kdSetenvNative(String name, String value)
	{
		Engine.record("kdSetenvNative", name + "=" + value);
		return 0;
	}

	@Implementation
	protected void kdShutdownNative()
	{
		Engine.record("kdShutdownNative");
	}

	@Implementation
	protected void kdDisplayChanged()
	{
		Engine.record("kdDisplayChanged");
	}

	@Implementation
	protected void kdOpenURL_done(long callback, int failed)
	{
		Engine.record("kdOpenURL_done", callback, failed);
	}

	@Implementation
	protected void kdShowMessageNative(long callback, int button)
	{
		Engine.record("kdShowMessageNative", callback, button);
	}
}
