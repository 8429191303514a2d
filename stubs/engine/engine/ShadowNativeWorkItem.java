// Engine stand-in: a work item the engine dispatched runs here.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDDispatchQueue$NativeWorkItem")
public class ShadowNativeWorkItem
{
	@Implementation
	protected static void invoke(long fn, long arg)
	{
		Engine.record("invoke", fn, arg);
	}
}
