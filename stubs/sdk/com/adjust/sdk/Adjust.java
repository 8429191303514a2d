// Stand-in for the Adjust SDK (attribution service, not reachable here). It keeps what it is
// given, so a run or a test can read what would have been sent; the ad id is made at initSdk
// (the service would assign one) and handed to its readers on the main looper.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Adjust
{
	public static AdjustConfig config;
	public static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();
	public static final List<Uri> deeplinks = new ArrayList<>();
	public static final List<AdjustEvent> events = new ArrayList<>();
	public static String pushToken;
	public static boolean resumed;
	public static String adid;
	private static final List<OnAdidReadListener> adidReaders = new ArrayList<>();

	public static synchronized void initSdk(AdjustConfig adjustConfig)
	{
		config = adjustConfig;
		adid = UUID.randomUUID().toString().replace("-", "");
		for (OnAdidReadListener reader : adidReaders)
			getAdid(reader);
		adidReaders.clear();
	}

	public static synchronized void addGlobalCallbackParameter(String key, String value)
	{
		globalCallbackParameters.put(key, value);
	}

	public static synchronized void processDeeplink(AdjustDeeplink deeplink, Context context)
	{
		deeplinks.add(deeplink.uri);
	}

	public static synchronized void setPushToken(String token, Context context)
	{
		pushToken = token;
	}

	/** The reader gets the ad id once the SDK has one. */
	public static synchronized void getAdid(OnAdidReadListener reader)
	{
		if (adid == null)
		{
			adidReaders.add(reader);
			return;
		}
		final String id = adid;
		new Handler(Looper.getMainLooper()).post(() -> reader.onAdidRead(id));
	}

	public static synchronized void trackEvent(AdjustEvent event)
	{
		events.add(event);
	}

	public static synchronized void onResume()
	{
		resumed = true;
	}

	public static synchronized void onPause()
	{
		resumed = false;
	}
}
