/*
 * Wraps a message's extra Bundle and reads notification settings out of its string entries. Typed
 * getters all start from getString, parse the text, and return null when the key is absent, empty
 * or malformed, logging a warning that names the key without its "a3l.notification." prefix.
 * Localized text uses two companion entries: key + "_loc_key" names a string resource, and key +
 * "_loc_args" holds a JSON array of format arguments. The visibility, count and priority getters
 * also range-check the parsed number and return null when it falls outside the allowed bounds.
 */
package com.amazon.A3L.messaging.ADM.notification;

import android.app.Notification;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.MissingFormatArgumentException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This is a helper class for extracting notification parameters from ADM messages extra bundle
 */
public class NotificationParams {
    private final Bundle mData;

    /**
     * @param data this bundle should represent message's extra data
     */
    public NotificationParams(Bundle data) {
        mData = data;
    }

    /**
     * Checks whether a given bundle contains any notification-related keys.
     *
     * @param b the bundle to be checked.
     * @return true if there are any notification-related keys; false otherwise.
     */
    public static boolean isNotification(Bundle b) {
        // Returns at the first key with the notification prefix; a bundle with no keys yields
        // false.
        for (String key : b.keySet()) {
            if (key.startsWith("a3l.notification.")) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String getUserFriendlyKey(@NonNull String key) {
        if (isNotificationKey(key)) {
            // Strips only the prefix for log messages, e.g. "a3l.notification.title" becomes
            // "title".
            return key.substring("a3l.notification.".length());
        }

        return key;
    }

    private static boolean isNotificationKey(@NonNull String key) {
        return key.startsWith("a3l.notification.");
    }

    public Bundle bundleWithNotificationParametersRemoved() {
        // Keys are read from the original bundle while removing from the copy, so the key set
        // being iterated is never modified.
        final Bundle copy = new Bundle(mData);
        for (String key : mData.keySet()) {
            if (isNotificationKey(key)) {
                copy.remove(key);
            }
        }
        return copy;
    }

    @Nullable
    public Integer getInteger(@NonNull String key) {
        String numStr = getString(key);
        // An absent or empty value returns null without a warning; text such as "12a", or
        // "3000000000", which overflows an int, logs a warning and also returns null.
        if (!TextUtils.isEmpty(numStr)) {
            try {
                return Integer.parseInt(numStr);
            } catch (NumberFormatException ex) {
                Log.w("ADM", "Could not parse value of " + getUserFriendlyKey(key) + " into an int");
            }
        }
        return null;
    }

    @Nullable
    public Long getLong(@NonNull String key) {
        String numStr = getString(key);
        if (!TextUtils.isEmpty(numStr)) {
            try {
                // Same flow as getInteger but with the long range, so "3000000000" parses here.
                return Long.parseLong(numStr);
            } catch (NumberFormatException ex) {
                Log.w("ADM", "Could not parse value of " + getUserFriendlyKey(key) + " into a long");
            }
        }
        return null;
    }

    @Nullable
    public String getString(@NonNull String key) {
        // Bundle.getString yields null both for a missing key and for a value stored under a
        // non-String type.
        return mData.getString(key);
    }

    /**
     * @param key Json string
     * @return A Json array for the specified key or null if the key is not available
     */
    @Nullable
    public JSONArray getJSONArray(@NonNull String key) {
        String jsonStr = getString(key);
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                // For example, the text ["a",1] parses into a two-element array; text that isn't a
                // JSON array falls into the catch.
                return new JSONArray(jsonStr);
            } catch (JSONException ex) {
                Log.w("ADM", "Malformed json for key " + getUserFriendlyKey(key) +
                        ":" + jsonStr + ", falling back to default");
                return null;
            }
        }
        return null;
    }

    public boolean getBoolean(@NonNull String key) {
        // Only "true" in any letter case gives true; a missing value gives false.
        return Boolean.parseBoolean(getString(key));
    }

    @Nullable
    public String[] getLocalizationArgs(String key) {
        Object[] jsonArgs = getLocalizationArgsForKey(key);
        if (jsonArgs == null) {
            return null;
        }

        String[] result = new String[jsonArgs.length];
        for (int i = 0; i < jsonArgs.length; i++) {
            // The elements are already Strings from getLocalizationArgsForKey, so this only
            // converts the array to String[].
            result[i] = String.valueOf(jsonArgs[i]);
        }

        return result;
    }

    @Nullable
    public Object[] getLocalizationArgsForKey(@NonNull String key) {
        // For key "title" this reads the entry "title_loc_args".
        JSONArray jsonArgs = getJSONArray(key + "_loc_args");
        if (jsonArgs == null) {
            return null;
        }
        String[] result = new String[jsonArgs.length()];
        for (int i = 0; i < result.length; i++) {
            // optString turns each element into its text form, so a JSON number 5 becomes "5".
            result[i] = jsonArgs.optString(i);
        }
        return result;
    }

    @Nullable
    public String getLocalizationResourceForKey(@NonNull String key) {
        return getString(key + "_loc_key");
    }

    @Nullable
    public String getLocalizedString(@NonNull Resources resources,
                              @NonNull String packageName, @NonNull String key) {
        String resourceName = getLocalizationResourceForKey(key);
        if (TextUtils.isEmpty(resourceName)) {
            return null;
        }
        // getIdentifier returns 0 when the app has no string resource with this name, which is
        // treated as no localization.
        int resourceId = resources.getIdentifier(resourceName, "string", packageName);
        if (resourceId == 0) {
            return null;
        }

        Object[] args = getLocalizationArgsForKey(key);
        if (args == null) {
            return resources.getString(resourceId);
        }
        try {
            // If the template needs more arguments than were sent, e.g. "%1$s and %2$s" with only
            // ["a"], formatting throws and null is returned.
            return resources.getString(resourceId, args);
        } catch (MissingFormatArgumentException ex) {
            Log.w("ADM", "Missing format argument for " + getUserFriendlyKey(key) +
                    ":" + Arrays.toString(args) + ". Default value will be used");
            return null;
        }

    }

    @Nullable
    public String getPossibleLocalizedString(@NonNull Resources resources,
                                      @NonNull String packageName, @NonNull String key) {
        String result = getString(key);
        // A literal value for the key takes precedence, so the resource lookup runs only when it
        // is absent or empty.
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        return getLocalizedString(resources, packageName, key);
    }

    @Nullable
    public Integer getVisibility() {
        final Integer res = getInteger("a3l.notification.visibility");

        // Local holder for the visibility bounds from the Notification class
        class VisibilityHolder {
            private static final int PUBLIC = Notification.VISIBILITY_PUBLIC;
            private static final int SECRET = Notification.VISIBILITY_SECRET;
        }

        if (res == null) return null;
        // Accepts only VISIBILITY_SECRET (-1) through VISIBILITY_PUBLIC (1), so PRIVATE (0) also
        // passes.
        if (res < VisibilityHolder.SECRET || res > VisibilityHolder.PUBLIC) {
            Log.w("ADM", "visibility is invalid" + res + ". Skipping setting visibility.");
            return null;
        }
        return res;
    }

    @Nullable
    public Integer getNotificationCount() {
        final Integer res = getInteger("a3l.notification.notification_count");

        if (res == null) return null;

        // Zero is accepted; only negative counts are rejected.
        if (res < 0) {
            Log.w("ADM", "notificationCount is invalid"
                    + res + ". Skipping setting notificationCount.");
            return null;
        }
        return res;
    }

    @Nullable
    public Integer getNotificationPriority() {
        final Integer res = getInteger("a3l.notification.notification_priority");

        if (res == null) return null;

        // Accepts PRIORITY_MIN (-2) through PRIORITY_MAX (2).
        if (res < NotificationCompat.PRIORITY_MIN ||
                res > NotificationCompat.PRIORITY_MAX) {
            Log.w("ADM", "notificationPriority is invalid"
                    + res + ". Skipping setting notificationPriority.");
            return null;
        }
        return res;
    }
}
