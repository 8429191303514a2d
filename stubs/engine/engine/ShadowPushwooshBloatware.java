// Engine stand-in: the native of com.g5e.xpromo.PushwooshBloatware.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.xpromo.PushwooshBloatware")
public class ShadowPushwooshBloatware
{
	@Implementation
	protected void gotHardwareID(String hardwareID)
	{
		Engine.record("gotHardwareID", hardwareID);
	}
}
