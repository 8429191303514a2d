/*
 * Static wrapper around Firebase Crashlytics. init obtains the instance, and every other method
 * does nothing while the field is null, so a failed init or a close turns reporting off.
 * reportException turns script call stacks, passed as parallel arrays, into Java stack frames.
 */
package com.g5e.crashreport;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashReporter
{
	static FirebaseCrashlytics m_Crashlytics;

	public static void init()
	{
		try
		{
			// Any Throwable from getInstance leaves the field null, which isInitializationFailed
			// then reports.
			m_Crashlytics = FirebaseCrashlytics.getInstance();
		}
		catch (Throwable e)
		{
			m_Crashlytics = null;
			Log.e("CrashReporter", "Failed to initialize FirebaseCrashlytics");
			e.printStackTrace();
		}
	}

	public static void log(String msg)
	{
		if (m_Crashlytics == null)
			return;
		m_Crashlytics.log(msg);
	}

	public static void reportException(String text, String[] functions, String[] files, int[] lines)
	{
		if (m_Crashlytics == null)
			return;

		Throwable e = new Throwable(text);
		// The arrays are read in parallel up to functions.length, so files and lines need at least
		// that many entries. For example, ["update"], ["game"], [42] gives one frame,
		// Script.update(game:42).
		if (functions != null && files != null && lines != null)
		{
			StackTraceElement[] elements = new StackTraceElement[functions.length];
			for (int i=0, n=functions.length; i<n; i++)
				elements[i] = new StackTraceElement("Script", functions[i], files[i], lines[i]);
			e.setStackTrace(elements);
		}
		m_Crashlytics.recordException(e);
	}

	public static void setKeyValue(String key, String value)
	{
		if (m_Crashlytics == null)
			return;
		m_Crashlytics.setCustomKey(key, value);
	}

	public static void setUserID(String ID) {
		if (m_Crashlytics == null)
			return;
		m_Crashlytics.setUserId(ID);
	}

	public static void close()
	{
		m_Crashlytics = null;
	}

	public static boolean isInitializationFailed()
	{
		return (m_Crashlytics == null);
	}
}
