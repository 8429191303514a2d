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

	/** The assets the engine opened: their descriptors, handed on by number, stay open for the caller. */
	private static final java.util.List<android.content.res.AssetFileDescriptor> openedAssets = new java.util.ArrayList<>();

	/** Opens an asset of the app as the engine does: the package file's descriptor, with the asset's offset and length. */
	@Implementation
	protected int kdOpenAssetFd(String path, long[] result)
	{
		Engine.record("kdOpenAssetFd", path);
		try
		{
			android.content.res.AssetFileDescriptor asset = org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd(path);
			openedAssets.add(asset);
			result[0] = asset.getStartOffset();
			result[1] = asset.getLength();
			return asset.getParcelFileDescriptor().getFd();
		}
		catch (java.io.IOException e)
		{
			return -1;
		}
	}
}
