// Engine stand-in: the natives of com.g5e.KDUtils. The engine has no string tables here, so a
// localized text is its key.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDUtils")
public class ShadowKDUtils
{
	@Implementation
	protected static String getLocalized(String text)
	{
		Engine.record("getLocalized", text);
		return text;
	}
}
