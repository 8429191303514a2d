// Stand-in for the Adjust SDK (attribution service): a deep link handed to processDeeplink.
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink
{
	public final Uri uri;

	public AdjustDeeplink(Uri uri)
	{
		this.uri = uri;
	}
}
