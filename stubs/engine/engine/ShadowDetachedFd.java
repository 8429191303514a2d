// Host part Robolectric lacks on Java 17 (its detachFd fails): detachFd hands over the descriptor,
// which stays open as on Android (its ParcelFileDescriptor is kept from being finalized).
package engine;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachedFd extends ShadowParcelFileDescriptor
{
	private static final List<ParcelFileDescriptor> detached = new ArrayList<>();
	@RealObject
	ParcelFileDescriptor real;

	@Implementation
	protected int detachFd()
	{
		detached.add(real);
		return getFd();
	}
}
