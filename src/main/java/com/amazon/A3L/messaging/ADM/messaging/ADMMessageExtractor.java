/*
 * Splits an incoming message bundle into two views. extractDataMessage copies each key that lacks
 * the "a3l." prefix into a new string map, so the app's own data never carries the reserved
 * parameters. extractNotification fills a Notification from the "a3l.notification." parameters,
 * and returns null when the bundle holds none. Both methods are static and share no state;
 * ADMRemoteMessage's builder calls both on the same bundle.
 */
package com.amazon.A3L.messaging.ADM.messaging;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.amazon.A3L.messaging.ADM.notification.NotificationParams;
import com.amazon.A3L.messaging.Notification;

import java.util.HashMap;
import java.util.Map;

public class ADMMessageExtractor {
    /**
     * Filter out pre-set A3L parameters to avoid overlapping with customer's data keys
     *
     * @param bundle {@link Bundle}
     * @return the clean data section
     */
    public static Map<String, String> extractDataMessage(@NonNull final Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();

        // Example: keys {"a3l.notification.title", "score"} give a map holding only "score".
        for (String key : bundle.keySet()) {
            // Filter out A3L parameters
            if (!key.startsWith("a3l.")) {
                // Bundle.getString yields null for a value stored under another type, so the map
                // can hold null values.
                map.put(key, bundle.getString(key));
            }
        }

        return map;
    }

    /**
     * Look for A3L parameters in the bundle to generate a Notification object and return it
     *
     * @param bundle {@link Bundle}
     * @return valid notification
     */
    public static Notification extractNotification(@NonNull final Bundle bundle) {
        Notification.NotificationBuilder builder = null;

        // Check for A3L notification params to decide if has payload
        boolean hasPayload = false;
        // One matching key is enough to mark a payload, so the loop stops at the first hit.
        for (String key : bundle.keySet()) {
            if (key.startsWith("a3l.notification.")) {
                hasPayload = true;
                break;
            }
        }

        if (hasPayload) {
            // Values are read through NotificationParams rather than the raw bundle, so the typed
            // getters below do the conversion.
            NotificationParams notificationParams = new NotificationParams(bundle);
            // The title and body keys each feed three setters: the plain string, the localization
            // args and the localization resource key, all looked up from the same base key.
            builder = new Notification.NotificationBuilder()
                    .setTitle(notificationParams.getString("a3l.notification.title"))
                    .setBody(notificationParams.getString("a3l.notification.body"))
                    .setChannelId(notificationParams.getString("a3l.notification.channel_id"))
                    .setClickAction(notificationParams.getString("a3l.notification.click_action"))
                    .setColor(notificationParams.getString("a3l.notification.color"))
                    .setDefaultSound(notificationParams.getBoolean("a3l.notification.default_sound"))
                    .setEventTime(notificationParams.getLong("a3l.notification.event_time"))
                    .setIcon(notificationParams.getString("a3l.notification.icon"))
                    .setNotificationCount(notificationParams.getNotificationCount())
                    .setNotificationPriority(notificationParams.getNotificationPriority())
                    .setLocalOnly(notificationParams.getBoolean("a3l.notification.local_only"))
                    .setSound(notificationParams.getString("a3l.notification.sound"))
                    .setSticky(notificationParams.getBoolean("a3l.notification.sticky"))
                    .setTag(notificationParams.getString("a3l.notification.tag"))
                    .setTitleLocArgs(notificationParams.getLocalizationArgs("a3l.notification.title"))
                    .setTitleLocKey(notificationParams.getLocalizationResourceForKey("a3l.notification.title"))
                    .setBodyLocArgs(notificationParams.getLocalizationArgs("a3l.notification.body"))
                    .setBodyLocKey(notificationParams.getLocalizationResourceForKey("a3l.notification.body"))
                    .setVisibility(notificationParams.getVisibility());

            // The image string is parsed only when present; otherwise setImage is not called.
            if (notificationParams.getString("a3l.notification.image") != null) {
                builder.setImage(Uri.parse(notificationParams.getString("a3l.notification.image")));
            }
        }

        // A bundle without notification keys gives null here, so a data-only message has no
        // notification.
        return builder != null ? builder.createNotification() : null;
    }
}
