// Engine stand-in: the natives of com.g5e.pgpl.SmartLock, the credential results the engine receives.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.pgpl.SmartLock")
public class ShadowSmartLock
{
	@Implementation
	protected void CallbackRead(int resultCode, String[] credential)
	{
		Engine.record("CallbackRead", resultCode, credential);
	}

	@Implementation
	protected void CallbackSave(int resultCode)
	{
		Engine.record("CallbackSave", resultCode);
	}

	@Implementation
	protected void CallbackDelete(int resultCode)
	{
		Engine.record("CallbackDelete", resultCode);
	}
}
