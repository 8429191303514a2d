// Stand-in for Firebase Crashlytics: its report servers can't be had here. It keeps what it is
// given, so a run or a test can read what would have been reported.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics
{
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public final List<String> logs = new ArrayList<>();
	public final List<Throwable> exceptions = new ArrayList<>();
	public final Map<String, String> keys = new LinkedHashMap<>();
	public String userId;

	public static FirebaseCrashlytics getInstance()
	{
		return instance;
	}

	public synchronized void log(String msg)
	{
		logs.add(msg);
	}

	public synchronized void recordException(Throwable e)
	{
		exceptions.add(e);
	}

	public synchronized void setCustomKey(String key, String value)
	{
		keys.put(key, value);
	}

	public synchronized void setUserId(String id)
	{
		userId = id;
	}
}
