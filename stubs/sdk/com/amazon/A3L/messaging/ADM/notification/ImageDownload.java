// Stand-in for A3L's notification image download (Amazon's A3L library, not served): fetches the
// image at the given URL and decodes it.
package com.amazon.A3L.messaging.ADM.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

public class ImageDownload implements Callable<Bitmap>
{
	private final String url;

	private ImageDownload(String url)
	{
		this.url = url;
	}

	/** null when there is nothing to fetch. */
	public static ImageDownload create(String url)
	{
		return TextUtils.isEmpty(url) ? null : new ImageDownload(url);
	}

	@Override
	public Bitmap call() throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return BitmapFactory.decodeStream(in);
		}
	}
}
