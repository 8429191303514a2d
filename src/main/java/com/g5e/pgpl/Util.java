/*
 * Offers static helpers for native code: install referrer retrieval and parsing, push payload
 * forwarding, screen orientation, the launch URL and Custom Tabs. RetrieveInstallReferrer queries
 * the Install Referrer service when no referrer is stored yet, and keeps the raw string both in a
 * static cache and in the PGPL_PREFS preferences. GetInstallReferrer later reads that cache or
 * those preferences, extracts the pgplReferrerId value and blanks the stored string once the id is
 * found. OnPushReceived forwards a push URL to native code and remembers it for
 * GetLastCustomPushData.
 */
package com.g5e.pgpl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.g5e.KDNativeContext;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Util
{
    // Device orientation
    public static final int DEVICE_ORIENTATION_UNKNOWN = 0;
    public static final int DEVICE_ORIENTATION_PORTRAIT = 1;
    public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 3;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 4;

    /**
     * Preference key for the raw referrer; its mere presence, even with an empty value, stops
     * RetrieveInstallReferrer from querying again.
     */
    public static final String KEY_REFERRER = "referrer";
    public static final String PGPL_KEY_REFERRER = "pgplReferrerId";
    public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";

    private static Util mInstance;
    /**
     * Process-wide cache of the raw referrer, filled by the Install Referrer callback or lazily
     * from preferences.
     */
    private static String mInstallReferrer;
    private static String mLastCustomPushData;

    public native void OnPushReceived(String url);

    /**
     * Extracts the value after "pgplReferrerId=" up to the next '&'. For example,
     * "utm_source%3Dx%26pgplReferrerId%3D42%26k%3Dv" decodes to
     * "utm_source=x&pgplReferrerId=42&k=v"; skipping the name plus one character for '=' leaves
     * "42&k=v", and cutting at '&' returns "42". Returns "" when decoding fails or the name is
     * absent, and in both cases the stored value is kept.
     */
    public static String GetInstallReferrer(KDNativeContext _nativeContext)
    {
        if (mInstallReferrer == null)
        {
            mInstallReferrer = _nativeContext
                    .getActivity()
                    .getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_REFERRER, "");
        }

        System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

        String processedReferrerString;
        try {
            // Only the copy is decoded; the cache keeps the referrer as received.
            processedReferrerString = URLDecoder.decode(mInstallReferrer, "UTF-8");
        } catch (Throwable t) {
            return "";
        }

        int pgplKeyReferrerOffset = processedReferrerString.indexOf(PGPL_KEY_REFERRER);
        if (pgplKeyReferrerOffset == -1) {
            System.out.println("[pgpl] " + PGPL_KEY_REFERRER + " not found");
            return "";
        }

        // Clear the stored referrer once the referrer id has been found.
        SharedPreferences sharedPreferences = _nativeContext
                .getActivity()
                .getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
        // Blanking rather than removing keeps the key present, so RetrieveInstallReferrer will not
        // fetch the referrer again.
        sharedPreferences.edit()
                .putString(KEY_REFERRER, "")
                .apply();

        // The min bound covers the name at the very end, as in "a=b&pgplReferrerId": offset 4 plus
        // 14 plus 1 gives 19, past length 18, so substring(18) yields "".
        processedReferrerString = processedReferrerString.substring(Math.min(pgplKeyReferrerOffset + PGPL_KEY_REFERRER.length() + 1, processedReferrerString.length()));
        int divOffset = processedReferrerString.indexOf('&');
        if(divOffset != -1) {
            processedReferrerString = processedReferrerString.substring(0, divOffset);
        }

        return processedReferrerString;
    }

    public static Util GetInstance() {
        if (mInstance == null) {
            mInstance = new Util();
        }
        return mInstance;
    }

    /**
     * Only payloads whose onStart flag is true are forwarded and recorded; the URL comes from the
     * "u" field.
     */
    public void OnPushReceived(JSONObject json) {
        String pushUrl = json.optString("u");
        boolean onStart = json.optBoolean("onStart");
        if (pushUrl != null && onStart) {
            try {
                // Failures in the native call are swallowed, so the URL is still recorded for
                // GetLastCustomPushData.
                OnPushReceived(pushUrl);
            } catch (Throwable e) {
            }
            mLastCustomPushData = pushUrl;
        }
    }

    /**
     * Maps the default display's rotation to the DEVICE_ORIENTATION_* codes: 0 is portrait, 90
     * landscape right, 180 upside down and 270 landscape left; any other value gives unknown.
     */
    public static int GetDeviceOrientation(KDNativeContext _nativeContext)
    {
        Display display = ((WindowManager) _nativeContext.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getOrientation();

        if (rotation == Surface.ROTATION_0) {
            return DEVICE_ORIENTATION_PORTRAIT;
        } else if (rotation == Surface.ROTATION_90) {
            return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
        } else if (rotation == Surface.ROTATION_180) {
            return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
        } else if (rotation == Surface.ROTATION_270) {
            return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
        }

        return DEVICE_ORIENTATION_UNKNOWN;
    }

    public static String GetLastCustomPushData() {
        return mLastCustomPushData != null ? mLastCustomPushData : "";
    }

    /**
     * Returns the data URI only for an ACTION_VIEW launch intent that carries data; otherwise
     * returns "".
     */
    public static String GetLaunchURL(KDNativeContext _nativeContext) {
        Intent intent = _nativeContext.getActivity().getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                return uri.toString();
            }
        }
        return "";
    }

    /**
     * Exceptions from building or launching the tab are logged and not passed to the caller.
     */
    public static void OpenURLInCustomTabs(KDNativeContext _nativeContext, String url) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(_nativeContext.getActivity(), Uri.parse(url));
        } catch (Exception e) {
            System.out.println("[pgpl] exception: " + e.getMessage());
        }
    }

    /**
     * The answer arrives asynchronously, so a GetInstallReferrer call made before the callback
     * runs may still find nothing.
     */
    public static void RetrieveInstallReferrer(KDNativeContext _nativeContext) {
        SharedPreferences sharedPreferences = _nativeContext
                .getActivity()
                .getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);

        if(!sharedPreferences.contains(KEY_REFERRER)) {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(_nativeContext.getActivity()).build();
            System.out.println("[pgpl] Install Referrer API client created");

            referrerClient.startConnection(
                new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    // Stored in both the cache and the preferences, so later
                                    // processes find the key and skip the query.
                                    mInstallReferrer = referrerClient.getInstallReferrer().getInstallReferrer();
                                    _nativeContext
                                            .getActivity()
                                            .getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE)
                                            .edit()
                                            .putString(KEY_REFERRER, mInstallReferrer)
                                            .apply();
                                    System.out.println("[pgpl] received install referrer: " + mInstallReferrer);
                                } catch (Exception e) {
                                    System.err.println("[pgpl] Install Referrer API exception. getInstallReferrer will be unavailable: "  + e.getMessage());
                                    e.printStackTrace(System.err);
                                }
                                break;

                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                System.out.println("[pgpl] Install Referrer API not supported by the app");
                                break;

                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                System.out.println("[pgpl] Install Referrer API failed to initiate connection");
                                break;
                        }
                        // The client is closed after every response code, including codes the
                        // switch does not handle.
                        referrerClient.endConnection();
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        System.out.println("[pgpl] Install Referrer API disconnected");
                    }
                }
            );
        }
    }
}
