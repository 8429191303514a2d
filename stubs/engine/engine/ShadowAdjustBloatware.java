// Engine stand-in: the native of com.g5e.xpromo.AdjustBloatware.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.xpromo.AdjustBloatware")
public class ShadowAdjustBloatware
{
	@Implementation
	protected static void setAdID(String adid)
	{
		Engine.record("setAdID", adid);
	}
}
