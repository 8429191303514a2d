package com.amazon.A3L.messaging.ADM.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

/**
 * Turns NotificationParams into a platform notification. Each set step applies one parameter and
 * leaves builder defaults when the parameter is absent.
 */
public class CommonNotificationBuilder {
    /**
     * Fallback notification channel, used when no channel id is given or the requested
     * channel has not been created by the app.
     */
    public static final String ADM_FALLBACK_NOTIFICATION_CHANNEL =
            "adm_fallback_notification_channel";
    /**
     * The name users see for the fallback channel in system settings.
     */
    public static final String ADM_FALLBACK_NOTIFICATION_CHANNEL_LABEL = "Miscellaneous";

    /**
     * Creates a pending intent that launches the click action or the default activity of the given package.
     */
    private static PendingIntent createContentIntent(
            final Context context,
            final String packageNameOfNotification,
            final NotificationParams notificationParams,
            final PackageManager packageManager) {
        // Null when there is no click action and the package has no launch activity. The
        // notification then opens nothing on tap.
        final Intent intent = createTargetIntent(packageNameOfNotification, notificationParams, packageManager);
        if (intent == null) {
            Log.w("ADM", "No Activity found to launch app");
        } else {
            // CLEAR_TOP reuses an existing instance of the target activity and clears activities
            // above it. The activity gets the extras from bundleWithNotificationParametersRemoved,
            // and FLAG_ONE_SHOT lets the pending intent fire once. The uptime, as in the default tag,
            // gives each pending intent a request code of its own, so it keeps its own extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(notificationParams.bundleWithNotificationParametersRemoved());
            // Create a PendingIntent using specific intent created above
            return PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

    public static DisplayNotification.DisplayNotificationInfo createNotificationInfo(
            final Context context,
            final NotificationParams notificationParams) {
        // The builder comes first because on O and above its channel is fixed at construction.
        // setBody installs BigTextStyle, which an image downloaded later replaces.
        final Notification.Builder notificationBuilder = getNotificationBuilder(context, notificationParams);
        setTitle(context, notificationBuilder, notificationParams);
        setBody(context, notificationBuilder, notificationParams);
        setSmallIcon(context, notificationBuilder, notificationParams);
        setClickAction(context, notificationBuilder, notificationParams);
        setSound(context, notificationBuilder, notificationParams);
        setEventTime(notificationBuilder, notificationParams);
        // Runs after setSound. Below O, a default_sound of true makes the default sound take over
        // from any custom sound uri.
        setDefaults(notificationBuilder, notificationParams);
        setColor(notificationBuilder, notificationParams);
        setSticky(notificationBuilder, notificationParams);
        setLocalOnly(notificationBuilder, notificationParams);
        setNotificationPriority(notificationBuilder, notificationParams);
        setVisibility(notificationBuilder, notificationParams);
        setNotificationCount(notificationBuilder, notificationParams);

        // The id is always 0, so the tag alone tells notifications apart, and a repeated tag
        // replaces the earlier one.
        return new DisplayNotification.DisplayNotificationInfo(notificationBuilder, getTag(notificationParams),
                0);
    }

    private static Intent createTargetIntent(
            final String packageNameOfNotification,
            final NotificationParams notificationParams,
            final PackageManager packageManager) {
        String clickAction = notificationParams.getString("a3l.notification.click_action");
        // TextUtils.isEmpty treats both null and "" as no click action.
        if (!TextUtils.isEmpty(clickAction)) {
            final Intent intent = new Intent(clickAction);
            // Restricts resolution of the action to this app's own activities.
            intent.setPackage(packageNameOfNotification);
            // setFlags replaces all flags. CLEAR_TOP is added afterwards in createContentIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        // May return null when the package declares no launcher activity.
        return packageManager.getLaunchIntentForPackage(packageNameOfNotification);
    }

    private static Notification.Builder getNotificationBuilder(
            final Context context,
            final NotificationParams notificationParams) {
        // From O a channel id is required when the builder is constructed. Earlier versions take
        // none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = getOrCreateNotificationChannel(context, notificationParams.getString(
                    "a3l.notification.channel_id"));
            return new Notification.Builder(context, notificationChannelId);
        } else {
            return new Notification.Builder(context);
        }
    }

    /**
     * For any notifications sent without channelId or notifications that have channelId for which
     * notification-channel has not been created by the app, this method will return
     * adm_fallback_notification_channel. If fallback channel is not present, it will be created.
     * @param context application context
     * @param channelId channelId requested by the customer
     * @return the notification channelId that should be used.
     */
    private static String getOrCreateNotificationChannel(
            final Context context,
            final String channelId) {
        String notificationChannelId;
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Get or create the notification channel of the appropriate importance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel notificationChannel;
            // A null or empty id goes straight to the fallback channel.
            if (!TextUtils.isEmpty(channelId)) {
                // Returns null for a channel the app never created.
                notificationChannel = notificationManager.getNotificationChannel(channelId);
                if (notificationChannel != null) {
                    //channel has already been created by the app
                    return channelId;
                }
                Log.w("ADM", "ChannelId requested is " + channelId + " has not been " +
                                "created by the app." +
                                "Default ChannelId will be used");
            }
            //Channel will get created here if not yet present
            notificationChannel = notificationManager.getNotificationChannel(CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL);
            // Created only when absent, so the channel keeps any settings the user has changed.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(
                        CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL,
                        CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL_LABEL, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationChannelId = CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL;
        } else {
            // Without channel support or a notification manager the fallback id is still returned
            notificationChannelId = CommonNotificationBuilder.ADM_FALLBACK_NOTIFICATION_CHANNEL;
        }
        return notificationChannelId;
    }

    /**
     * Resolves the small icon of a notification. This method never leaves a notification without a small
     * icon.
     *
     * @param packageManager    The package manager of the device
     * @param resources         The application's resources
     * @param packageName       The package name to look the resource up in
     * @param iconResourceName  The name of the icon file to show in the notification drawer
     * @return                  the drawable or mipmap of that name if it exists, else the app icon,
     *                          else sym_def_app_icon
     */
    private static int getSmallIcon(final PackageManager packageManager,
                                    final Resources resources,
                                    final String packageName,
                                    final String iconResourceName) {
        // 0 means no resource, matching what getIdentifier returns when nothing is found.
        int smallIcon = 0;
        int packageIcon = 0;

        // If icon was sent in payload, look that file up
        if (!TextUtils.isEmpty(iconResourceName)) {
            // If the icon is in /res/drawable
            int resourceId = resources.getIdentifier(iconResourceName, "drawable", packageName);
            if (resourceId != 0) {
                smallIcon = resourceId;
            } else {
                // If the icon is in /res/mipmap
                resourceId = resources.getIdentifier(iconResourceName, "mipmap", packageName);
                if (resourceId != 0) {
                    smallIcon = resourceId;
                } else {
                    Log.w("ADM", "Icon resource " + iconResourceName + " not found. Notification will use default App Icon");
                }
            }
        }

        // If the icon was not sent in the payload, it is 0
        // If it was sent in the payload, but there is no R file for it, it is still 0
        if (smallIcon == 0) {
            try {
                packageIcon = packageManager.getApplicationInfo(packageName, 0).icon;
            } catch (final PackageManager.NameNotFoundException e) {
                Log.w("ADM", "Could not get own application info: " + e);
            }

            // If getApplicationInfo worked
            if (packageIcon != 0) {
                smallIcon = packageIcon;
            }

            // If getApplicationInfo did not work, return now with sym_def_app_icon
            // This should never be the case, but it will never leave a notification without an icon
            else {
                // Reached when the app info lookup fails or reports icon 0, so the result is never
                // 0.
                return android.R.drawable.sym_def_app_icon;
            }
        }

        // Return the parameter if it exists in the R file, return the app's generic icon otherwise
        return smallIcon;
    }

    private static Uri getSound(
            final String packageName,      // Package of the sound resource
            final String soundResourceName,         // The name of the sound that was sent in the payload
            final Resources notificationResource) {  // Generated from the package name to check for existence
        // If a sound was not sent in the payload, no need to look further, we will not play anything
        if (TextUtils.isEmpty(soundResourceName)) {
            return null;
        }

        // If we want to play the default sound, set the default sound
        if ("default".equals(soundResourceName)) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // If we want to a specific sound file
        else {
            final int soundId = notificationResource.getIdentifier(soundResourceName, "raw", packageName);

            // Make sure the sound is in the file
            if (soundId != 0) {
                return Uri.parse("android.resource://" + packageName + "/raw/" + soundResourceName);
            }

            // If the sound was not found in the file, play the default sound
            // We are allowed to play a sound since we would have not entered this else block if there
            // was not a sound sent in the payload. This is why we know the client wanted sound.
            else {
                // A sound was requested, so a name with no raw resource falls back to the default
                // sound instead of silence.
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
    }

    /**
     * If a tag was sent by the server, return the tag
     * If a tag was not sent by the server, return a unique String
     */
    private static String getTag(final NotificationParams notificationParams) {
        final String tag = notificationParams.getString("a3l.notification.tag");
        if (!TextUtils.isEmpty(tag)) {
            return tag;
        }
        // For example, uptime 123456 ms gives the tag "ADM-Notification123456".
        return "ADM-Notification" + SystemClock.uptimeMillis();
    }

    private static void setBody(
            Context context,
            Notification.Builder notificationBuilder,
            final NotificationParams notificationParams) {
        final String text = notificationParams.getPossibleLocalizedString(context.getResources(),
                context.getPackageName(), "a3l.notification.body");
        // An empty body leaves the content text unset. BigTextStyle shows the full text when the
        // notification is expanded.
        if (!TextUtils.isEmpty(text)) {
            notificationBuilder.setContentText(text);
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(text));
        }
    }

    private static void setClickAction(Context context,
                                       Notification.Builder notificationBuilder,
                                       NotificationParams notificationParams) {
        notificationBuilder.setContentIntent(createContentIntent(context, context.getPackageName(), notificationParams, context.getPackageManager()));
    }

    private static void setColor(
            Notification.Builder notificationBuilder,
            final NotificationParams notificationParams) {
        final String colorString = notificationParams.getString("a3l.notification.color");
        // Builder colors need Lollipop. For example, "#FF0000" parses, while an unparseable string
        // throws IllegalArgumentException, is logged, and the default color stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !TextUtils.isEmpty(colorString)) {
            try {
                notificationBuilder.setColor(Color.parseColor(colorString));
            } catch (IllegalArgumentException e) {
                Log.w("ADM", "Invalid color " + colorString + ". Notification will use default color.");
            }
        }
    }

    private static void setDefaults(Notification.Builder notificationBuilder,
                                    final NotificationParams notificationParams) {
        // From O, sound defaults come from the channel. Below O, false sets defaults to 0,
        // clearing them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean isDefaultSound = notificationParams.getBoolean("a3l.notification.default_sound");
            int defaultNotificationMode = isDefaultSound ? Notification.DEFAULT_SOUND : 0;
            notificationBuilder.setDefaults(defaultNotificationMode);
        }
    }

    private static void setEventTime(Notification.Builder notificationBuilder,
                                     final NotificationParams notificationParams) {
        final Long when = notificationParams.getLong("a3l.notification.event_time");
        // A null value means no event time was sent. The timestamp is shown only when a time is
        // set.
        if (when != null) {
            notificationBuilder.setShowWhen(true);
            notificationBuilder.setWhen(when);
        }
    }

    private static void setLocalOnly(
            Notification.Builder notificationBuilder,
            final NotificationParams notificationParams) {
        // setLocalOnly needs KITKAT_WATCH (API 20) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notificationBuilder.setLocalOnly(notificationParams.getBoolean("a3l.notification.local_only"));
        }
    }

    private static void setNotificationCount(Notification.Builder notificationBuilder,
                                             final NotificationParams notificationParams) {
        final Integer count = notificationParams.getNotificationCount();
        if (count != null) {
            notificationBuilder.setNumber(count);
        }
    }

    private static void setNotificationPriority(Notification.Builder notificationBuilder,
                                                final NotificationParams notificationParams) {
        final Integer priority = notificationParams.getNotificationPriority();
        // From O, channel importance decides priority, so the value is applied only on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && priority != null) {
            notificationBuilder.setPriority(priority);
        }
    }

    private static void setVisibility(Notification.Builder notificationBuilder,
                                      final NotificationParams notificationParams) {
        // Find and set the visibility
        Integer visibility = notificationParams.getVisibility();
        // Sets visibility on Lollipop and above if visibility was set.
        // Otherwise, relies on system default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && visibility != null) {
            notificationBuilder.setVisibility(visibility);
        }
    }

    private static void setSmallIcon(
            Context context,
            Notification.Builder notificationBuilder,
            NotificationParams notificationParams) {
        int smallIcon = getSmallIcon(context.getPackageManager(),
                context.getResources(), context.getPackageName(), notificationParams.getString("a3l.notification.icon"));
        // A small icon is required to post a notification, and getSmallIcon never returns 0.
        notificationBuilder.setSmallIcon(smallIcon);
    }

    private static void setSound(
            Context context,
            Notification.Builder notificationBuilder,
            final NotificationParams notificationParams) {
        // On Android O and above sound is completely controlled by notification-channel hence
        // allowing settings of sound at this stage will be overridden by notification channel config
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Uri soundUri = getSound(context.getPackageName(), notificationParams.getString(
                    "a3l.notification.sound"), context.getResources());
            if (soundUri != null) {
                // A null uri from getSound leaves the notification silent.
                notificationBuilder.setSound(soundUri);
            }
        }
    }

    private static void setSticky(final Notification.Builder notificationBuilder,
                                  final NotificationParams notificationParams) {
        final boolean sticky = notificationParams.getBoolean("a3l.notification.sticky");
        // A sticky notification stays after being tapped, and any other is dismissed on tap.
        notificationBuilder.setAutoCancel(!sticky);
    }

    private static void setTitle(
            final Context context,
            final Notification.Builder notificationBuilder,
            final NotificationParams notificationParams) {
        // The text may come from app resources instead of the raw bundle value.
        final String title = notificationParams.getPossibleLocalizedString(
                context.getResources(),
                context.getPackageName(),
                "a3l.notification.title");
        if (!TextUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        }
    }
}
