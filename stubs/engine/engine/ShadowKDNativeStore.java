// Engine stand-in: the store's callbacks to the engine.
package engine;

import com.g5e.KDNativeStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KDNativeStore.class)
public class ShadowKDNativeStore
{
	@Implementation
	protected static void kdHandleRequestStateChanged(long handle, KDNativeStore.Request request)
	{
		Engine.record("kdHandleRequestStateChanged", handle, request.GetProductID(), request.GetState());
	}

	@Implementation
	protected static void kdHandleFinishPurchase(long handle, KDNativeStore.Request request, int result)
	{
		Engine.record("kdHandleFinishPurchase", handle, request.GetProductID(), result);
	}
}
