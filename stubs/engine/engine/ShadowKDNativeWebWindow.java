// Engine stand-in: the natives of com.g5e.KDNativeWebWindow. kdfile:// names a file of the app's
// assets, which fopen reads into memory and fmmap hands out; the MIME type follows the extension.
// The engine handles its own ui: and error: links; the page follows any other.
package engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.g5e.KDNativeWebWindow")
public class ShadowKDNativeWebWindow extends org.robolectric.shadows.ShadowWebView
{
	private static final Map<Long, ByteBuffer> files = new HashMap<>();
	private static long lastHandle;

	private static String path(String url)
	{
		return url.replaceFirst("^kdfile:///*", "").replaceFirst("[?#].*", "");
	}

	@Implementation
	protected static boolean isDevToolsEnabled()
	{
		Engine.record("isDevToolsEnabled");
		return false;
	}

	@Implementation
	protected static synchronized long extendSplash()
	{
		Engine.record("extendSplash");
		return ++lastHandle;
	}

	@Implementation
	protected static void dismissSplash(long splashHandle)
	{
		Engine.record("dismissSplash", splashHandle);
	}

	@Implementation
	protected static synchronized long fopen(String url)
	{
		Engine.record("fopen", url);
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path(url)))
		{
			byte[] data = in.readAllBytes();
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).put(data);
			buffer.flip();
			files.put(++lastHandle, buffer);
			return lastHandle;
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	@Implementation
	protected static synchronized ByteBuffer fmmap(long file)
	{
		Engine.record("fmmap", file);
		return files.get(file);
	}

	@Implementation
	protected static void fmunmap(long file, ByteBuffer buffer)
	{
		Engine.record("fmunmap", file);
	}

	@Implementation
	protected static synchronized void fclose(long file)
	{
		Engine.record("fclose", file);
		files.remove(file);
	}

	@Implementation
	protected static String guessMimeType(String url)
	{
		String type = URLConnection.guessContentTypeFromName(path(url));
		Engine.record("guessMimeType", url, type);
		return type != null ? type : "application/octet-stream";
	}

	/** The close button's image, 32 dp square; the window passes its display's density dpi. */
	@Implementation
	protected static Bitmap getClosePng(int densityDpi)
	{
		Engine.record("getClosePng", densityDpi);
		int size = 32 * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		return image;
	}

	@Implementation
	protected static void handlePageStarted(long nativeHandle)
	{
		Engine.record("handlePageStarted", nativeHandle);
	}

	@Implementation
	protected static boolean handleUrlLoad(long nativeHandle, String url)
	{
		Engine.record("handleUrlLoad", nativeHandle, url);
		return url.startsWith("ui:") || url.startsWith("error:");
	}

	@Implementation
	protected static void handleReceivedError(long nativeHandle, String errorMessage)
	{
		Engine.record("handleReceivedError", nativeHandle, errorMessage);
	}

	@Implementation
	protected static void handlePageFinished(long nativeHandle)
	{
		Engine.record("handlePageFinished", nativeHandle);
	}

	@Implementation
	protected void notify(String text)
	{
		Engine.record("notify", text);
	}

	@Implementation
	protected void onScriptResult(long nativeHandle, String result)
	{
		Engine.record("onScriptResult", nativeHandle, result);
	}

	@Implementation
	protected void open(String url, String target)
	{
		Engine.record("open", url, target);
	}

	@Implementation
	protected void open(String url)
	{
		Engine.record("open", url);
	}
}
