/*
 * Static helpers used around the native window and activity: language-tag conversion and matching
 * for Locale, with fallbacks below API 21; a cached, orientation-corrected DisplayMetrics that
 * isTabletDisplay and layout code read; storage paths with fallbacks when the Context getters
 * fail; manifest meta-data lookup; URL query parsing, which intentForURL uses to build a view or
 * mail-send Intent via MailTo; Parcel byte round-trips; permission-result checks; and the device
 * ID. Only getDisplayMetrics and invalidateDisplayMetrics share state, the cachedMetrics field,
 * and both synchronize on the class.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.text.ICUCompat;

import java.util.Locale;

public class KDUtils {

	public static Locale Locale_forLanguageTag(String language) {
		// Below API 21 the three tags named next are mapped to fixed locales; any other tag is
		// split on '-' and its first two parts become language and country.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) return Locale.forLanguageTag(language);

		if ( language.equals("zh-Hans") ) return Locale.SIMPLIFIED_CHINESE;
		if ( language.equals("zh-Hant") ) return Locale.TRADITIONAL_CHINESE;
		if ( language.equals("es-419") ) return new Locale("es", "US");

		if( language.contains("-")) {
			String[] parts = language.split("-", -1);
			return parts.length == 1 ? new Locale(parts[0]) :
					(parts.length > 1 ?
							new Locale(parts[0], parts[1]) :
							new Locale(parts[0], parts[1], parts[2]));
		}
		return new Locale(language);
	}

	/**
	 * Matches when equal, or when languages agree and the search locale's script and country,
	 * where present, agree with the candidate's; for example, en matches en-GB, while en-US does
	 * not, and zh-TW does not match zh-CN because their maximized scripts differ.
	 */
	public static boolean Locale_match(Locale search, Locale candidate) {
		if ( search.equals(candidate) ) return true;

		if ( !search.getLanguage().equals(candidate.getLanguage()) ) return false;

		String searchScript = ICUCompat.maximizeAndGetScript(search);
		if ( searchScript != null && !searchScript.isEmpty() && !searchScript.equals(ICUCompat.maximizeAndGetScript(candidate)) ) return false;

		String searchCountry = search.getCountry();
		return searchCountry == null || searchCountry.isEmpty() || searchCountry.equals(candidate.getCountry());
	}

	public static String Locale_toLanguageTag(Locale locale) {
		// Below API 21 builds language-country by hand, mapping zh-CN to zh-Hans, zh-TW to zh-Hant
		// and es-US to es-419, the reverse of Locale_forLanguageTag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return locale.toLanguageTag();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(locale.getLanguage());

		String country = locale.getCountry();
		if ( country == null || country.isEmpty() ) return stringBuilder.toString();

		stringBuilder.append("-");
		if ( locale.equals(Locale.SIMPLIFIED_CHINESE) )
			stringBuilder.append("Hans");
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE) )
			stringBuilder.append("Hant");
		else if ( locale.getLanguage().equals("es") && country.equals("US") )
			stringBuilder.append("419");
		else
			stringBuilder.append(country);

		return stringBuilder.toString();
	}

	/**
	 * Holds the first metrics whose shape matched the requested orientation; cleared by
	 * invalidateDisplayMetrics.
	 */
	private static DisplayMetrics cachedMetrics;
	public synchronized static DisplayMetrics getDisplayMetrics(Context c) {
		if ( cachedMetrics != null )
			return cachedMetrics;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// Real metrics include areas such as the navigation bar, not only the app's usable area.
		windowManager.getDefaultDisplay().getRealMetrics(dm);

		// A non-Activity context is never cached, and its metrics are returned as the display
		// reports them.
		if ( c instanceof Activity ) {
			Activity a = (Activity)c;

			int orientation = a.getRequestedOrientation();

			boolean isPortrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			boolean isLandscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

			// Only cache metrics that already match the requested orientation
			if ( (isLandscape && dm.widthPixels < dm.heightPixels) || (isPortrait && dm.widthPixels > dm.heightPixels) ) {
				// For example, a landscape request with real metrics of 1080x2340 returns
				// 2340x1080 but leaves the cache empty, so the next call measures again.
				int swap = dm.widthPixels;
				dm.widthPixels = dm.heightPixels;
				dm.heightPixels = swap;
			}
			else
				cachedMetrics = dm;
		}

		return dm;
	}

	public static String getExternalCachePath(Context context) {
		try {
			// A null directory throws inside the try and falls back to the internal cache path.
			return context.getExternalCacheDir().getAbsolutePath();
		}
		catch (Throwable t) { }

		return getInternalCachePath( context );
	}

	public static String getExternalDataPath(Context context) {
		try {
			return context.getExternalFilesDir( null ).getAbsolutePath();
		}
		catch (Throwable t) { }

		// Built by hand from external storage, the package name and files when getExternalFilesDir
		// fails or returns null.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
	}

	public static String getInternalCachePath(Context context) {
		try {
			return context.getCacheDir().getAbsolutePath();
		}
		catch (Throwable t) { }

		// Fallback built as data directory plus /data/, the package name and /cache/.
		return Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/cache/";
	}

	public static String getInternalDataPath(Context context) {
		try {
			return context.getFilesDir().getAbsolutePath();
		}
		catch (Throwable t) { }

		// Fallback built as data directory plus /data/, the package name and /files/.
		return Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
	}

	public static String getMetaDataString(Context context, String key) {
		if( context instanceof Activity) {
			try {
				// Activity-level meta-data wins; a missing activity, bundle or key throws, is
				// caught, and falls through to the application-level lookup.
				ActivityInfo info = context.getPackageManager().getActivityInfo(((Activity) context).getIntent().getComponent(), PackageManager.GET_META_DATA);
				return info.metaData.get(key).toString();
			} catch (Throwable t) { }
		}

		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.get(key).toString();
		} catch (Throwable t) { }

		// Reached when neither level holds the key.
		return null;
	}

	public static String getQueryParameter(String url, String name) {
		int queryBeginning = url.indexOf('?');
		if (queryBeginning == -1) {
			return null;
		}

		String query = url.substring(queryBeginning+1);

		// The name is URL-encoded so it can be compared against the still-encoded query text.
		String START_TOKEN = Uri.encode( name, null ); 
		
		int startTokenLen = START_TOKEN.length();
		int limit = query.length() - (startTokenLen + 1 /* "=" */);

		// Find the first match to name
		for (int i = 0; i <= limit; ) {
			int startCandidate = query.indexOf(START_TOKEN, i);
			if (startCandidate == -1) {
				// no more matches
				return null;
			}

			int endCandidate = startCandidate + startTokenLen;

			if (endCandidate >= query.length()) {
				// this match is at the end
				return null;
			} else if (query.charAt(endCandidate) == '=') {
				if (startCandidate == 0 || query.charAt(startCandidate - 1) == '&') {
					// The name matches
					int end = query.indexOf('&', endCandidate);
					if (end == -1) {
						end = query.length();
					}

					// Discard [START_TOKEN + "="] at head and ["&"] at tail as needed
					int start = endCandidate + 1 /* "=" */;
					// Only the first matching name is returned.
					return Uri.decode(query.substring(start, end));
				}
			}

			// Not match yet
			i = endCandidate + 1;
		}

		return null;
	}

	static native String getLocalized(String text);

	public static Intent intentForURL(String url) {
		//get the intent extra if available
		String intentURL = getQueryParameter(url, "intent");
		if (intentURL != null) {
			//we have an intent specified, let's remove the intent portion
			url = url.replace("?intent=" + intentURL + "&", "?").replace("?intent=" + intentURL, "").replace("&intent=" + intentURL, "");
		}

		//initialize the data URI
		Uri data = Uri.parse( url );

		//set the initial intent with the initial action and dataURL
		Intent intent = new Intent(intentURL != null ? intentURL : Intent.ACTION_VIEW,
						Uri.EMPTY.equals(data) ? null: data);

		//parse if it's a mailto scheme
		if (MailTo.isMailTo(url)) {
			//is there a body parameter?
			String body = getQueryParameter(url, "body");
			if (body != null) {
				boolean isHTML = body.startsWith("<html>");
				// On devices whose manufacturer is amazon, an HTML body is still sent as plain
				// text in EXTRA_TEXT.
				boolean isKindleFire = Build.MANUFACTURER.equalsIgnoreCase("amazon");
				//change the action to send
				intent.setAction(Intent.ACTION_SEND);
				//set the type depending if it's html or not
				intent.setType(isHTML ? "text/html" : "text/plain");
				//let's start with the base class for parsing
				MailTo parsedMailTo = MailTo.parse(url);
				//are we sending to anyone?
				String to = parsedMailTo.getTo();
				// Each address field is added only when non-empty, and the whole combined to or cc
				// string becomes a single array element.
				if (to != null && !to.isEmpty()) //add the emails
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
				//are we sending carbon copies to anyone?
				String cc = parsedMailTo.getCc();
				if (cc != null && !cc.isEmpty()) //add the ccs
					intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
				//any subject?
				String subject = parsedMailTo.getSubject();
				if (subject != null && !subject.isEmpty()) //add the subject
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				//send the body if not HTML else send with HTML as spanned text
				if (isHTML && !isKindleFire) {
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
					intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
				} else
					intent.putExtra(Intent.EXTRA_TEXT, body);
			}
		}

		//clear task and new task flags for the intent
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//return the intent
		return intent;
	}

	/**
	 * Synchronized like getDisplayMetrics so a reset cannot interleave with a cache fill.
	 */
	public synchronized static void invalidateDisplayMetrics(Context c) {
		cachedMetrics = null;
	}

	public static boolean isTabletDisplay(Context c) {
		DisplayMetrics dm = getDisplayMetrics(c);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Computes the diagonal in inches, rounded to nearest; for example, 1200x1920 at 240 dpi
		// on both axes gives sqrt(5126400 / 57600) = 9.43, plus 0.5 is 9.93, floored to 9, which
		// counts as a tablet.
		double size = Math.sqrt(((width * width) + (height * height)) / (dm.xdpi * dm.ydpi)) + 0.5;
		double floorSize = Math.floor(size);

		return floorSize >= 7.0;
	}

	public static byte[] marshall(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		try {
			// The parcel is recycled in finally, so it goes back to the pool even if writing
			// throws.
			parcelable.writeToParcel(parcel, 0);
			return parcel.marshall();
		}
		finally {
			parcel.recycle();
		}
	}

	public static void setFullscreenUiVisibility(View v) {
		v.setSystemUiVisibility(	View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									View.SYSTEM_UI_FLAG_FULLSCREEN );
	}

	public static <T extends Parcelable> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end, so it is rewound before the creator
			// reads.
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		}
		finally {
			parcel.recycle();
		}
	}

	public static boolean verifyPermissions(int[] grantResults) {
		// At least one result must be checked.
		if (grantResults.length < 1) {
			return false;
		}

		// Verify that each required permission has been granted, otherwise return false.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@SuppressLint("HardwareIds")
	public static String getUDID(Context context) { return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }
}
