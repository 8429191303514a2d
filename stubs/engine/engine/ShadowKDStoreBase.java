// Engine stand-in: the engine's check of the Google billing client it was built with.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.google.KDStoreBase")
public class ShadowKDStoreBase
{
	@Implementation
	protected static boolean ValidateBilling(String billingClientClass)
	{
		Engine.record("ValidateBilling", billingClientClass);
		return true;
	}
}
