// Stand-in for Firebase Analytics (its servers can't be had here). It keeps the events logged, so
// a run or a test can read what would have been sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics
{
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public final List<String> names = new ArrayList<>();
	public final List<Bundle> params = new ArrayList<>();

	public static FirebaseAnalytics getInstance(Context context)
	{
		return instance;
	}

	public synchronized void logEvent(String name, Bundle param)
	{
		names.add(name);
		params.add(param == null ? null : new Bundle(param));
	}
}
