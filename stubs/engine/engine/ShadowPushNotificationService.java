// Engine stand-in: what the push listener hands the engine.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.xpromo.PushNotificationService")
public class ShadowPushNotificationService
{
	@Implementation
	protected static void gotRegistrationToken(String registrationIdentifier)
	{
		Engine.record("gotRegistrationToken", registrationIdentifier);
	}

	@Implementation
	protected static void gotPushMessage(String json, boolean onOpen)
	{
		Engine.record("gotPushMessage", json, onOpen);
	}
}
