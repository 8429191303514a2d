/*
 * Stores a per-app language override and applies it to contexts. Below API 33 the tag lives under
 * "KD_LOCALE" in the default shared preferences. From API 33 the system per-app locales hold it,
 * and a leftover preference tag is moved there and deleted. applyLanguageOverride sets the JVM
 * default locale and returns a context configured for it; it runs when the application attaches
 * and on each configuration change.
 */
package com.g5e;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class KDNativeApplication extends Application
{
	public static Context applyLanguageOverride(Context parent)
	{
		String tag = getLanguageOverride(parent);
		if (tag == null)
			return parent;

		Locale locale = KDUtils.Locale_forLanguageTag(tag);
		Locale.setDefault(locale);
		Resources resources = parent.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		return parent.createConfigurationContext(config);
	}

	public static String getLanguageOverride(Context parent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		String tag = prefs.getString("KD_LOCALE", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			LocaleManager lm = (LocaleManager)parent.getSystemService(Context.LOCALE_SERVICE);
			if (tag != null)
			{
				lm.setApplicationLocales(LocaleList.forLanguageTags(tag));
				prefs.edit().remove("KD_LOCALE").commit();
			}
			LocaleList list = lm.getApplicationLocales();
			// Example: a stored "fr" on API 33 is handed to LocaleManager, removed from
			// preferences, and read back as "fr"; an empty locale list gives null, meaning no
			// override.
			tag = list.isEmpty() ? null : list.get(0).toLanguageTag();
		}
		return tag;
	}

	public static void setLanguageOverride(Context parent, String tag)
	{
		// A null tag clears the override: an empty locale list from API 33, or below it a removed
		// preference key, since putString with null removes the key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			LocaleList list = tag != null ? LocaleList.forLanguageTags(tag) : LocaleList.getEmptyLocaleList();
			((LocaleManager)parent.getSystemService(Context.LOCALE_SERVICE)).setApplicationLocales(list);
		}
		else
			PreferenceManager.getDefaultSharedPreferences(parent).edit().putString("KD_LOCALE", tag).commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The returned context is discarded; only the Locale.setDefault call takes effect here.
		applyLanguageOverride(this);
	}

	@Override
	protected void attachBaseContext(Context parent)
	{
		super.attachBaseContext(applyLanguageOverride(parent));
	}
}
