package com.amazon.A3L.messaging.FCM;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.messaging.Notification;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;

/**
 * A3L FCM message helper class
 */

public class FCMMessagingHelper {

    /**
     * method used to convert an FCM RemoteMessage notification into an A3L Notification.
     * @param notification FCM notification
     * @return Notification
     */
    public static Notification transformFCMNotificationToA3LNotification
                            (RemoteMessage.Notification notification) {
        // Nothing to convert when the message carries no notification
        if(notification == null) return null;
        // A field-by-field copy of the FCM notification into the A3L builder. Each FCM value is
        // passed to the setter with the matching meaning.
        return new Notification.NotificationBuilder()
                .setTitle(notification.getTitle())
                .setBody(notification.getBody())
                .setIcon(notification.getIcon())
                .setSound(notification.getSound())
                .setVisibility(notification.getVisibility())
                .setTitleLocKey(notification.getTitleLocalizationKey())
                .setTitleLocArgs(notification.getTitleLocalizationArgs())
                .setBodyLocKey(notification.getBodyLocalizationKey())
                .setBodyLocArgs(notification.getBodyLocalizationArgs())
                .setTag(notification.getTag())
                .setSticky(notification.getSticky())
                .setImage(notification.getImageUrl())
                .setColor(notification.getColor())
                .setChannelId(notification.getChannelId())
                .setClickAction(notification.getClickAction())
                .setDefaultSound(notification.getDefaultSound())
                .setEventTime(notification.getEventTime())
                .setNotificationCount(notification.getNotificationCount())
                .setNotificationPriority(notification.getNotificationPriority())
                .setLocalOnly(notification.getLocalOnly())
                .createNotification();
    }


    public boolean isFCMAvailable(@NonNull Context context) {
        // Only SUCCESS counts as available. Any other status, such as Play services missing or
        // needing an update, gives false.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }


    /**
     * method used to convert an FCM Message to A3L Message Intent.
     * @param message FCM Remote Message
     * @return A3L Message Intent
     */
    public Intent transformFCMMessageIntoIntent (@NonNull RemoteMessage message) {
        // The intent has no action or target. It only carries the message as extras.
        Intent messageIntent = new Intent();
        // This marker lets the receiver tell which platform produced the intent.
        messageIntent.putExtra("MESSAGE_PLATFORM_TYPE", "FCM_REMOTE_MESSAGE");
        // RemoteMessage is Parcelable, so the whole original message travels as a single extra.
        messageIntent.putExtra("ORIGINAL_FCM_REMOTE_MESSAGE", message);
        return messageIntent;
    }
}
