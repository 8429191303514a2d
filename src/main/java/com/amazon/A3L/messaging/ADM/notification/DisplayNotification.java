package com.amazon.A3L.messaging.ADM.notification;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Posts a notification for an ADM bundle, adding an image downloaded in the background when one is
 * given.
 */
public class DisplayNotification {
    /**
     * A wrapper for an object that represents existing notification info.
     */
    public static class DisplayNotificationInfo {
        public final Notification.Builder mNotificationBuilder;
        public final String mTag;
        public final int mId;

        /**
         * Package-private, so only this package creates instances.
         */
        DisplayNotificationInfo(
                final Notification.Builder notificationBuilder,
                final String tag,
                final int id) {
            mNotificationBuilder = notificationBuilder;
            mTag = tag;
            mId = id;
        }
    }

    /**
     * Shows a notification built from the a3l.notification parameters of the bundle.
     * <p>
     * If there is a url to an image, we try to download it and place it in the details section of the notification.
     *
     * @param bundle  A Bundle object that contains the data from the push notification.
     * @param context The context in which we are finishing the processing for a push notification.
     */
    public static void handleNotification(final Bundle bundle,
                                          final Context context) {
        final NotificationParams notificationParams = new NotificationParams(bundle);

        // One worker thread per notification. The finally block shuts it down even when building
        // or posting throws.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Bitmap> imageDownload = null;
        try {
            // Started before the notification is built, so the download overlaps that work.
            imageDownload = startImageDownloadInBackground(notificationParams, executorService);

            final DisplayNotificationInfo displayNotificationInfo =
                    CommonNotificationBuilder.createNotificationInfo(context, notificationParams);

            // Blocks the calling thread for up to 5 seconds.
            waitForImageDownloadAndApply(imageDownload, displayNotificationInfo.mNotificationBuilder);

            showNotification(displayNotificationInfo, context);
        } finally {
            executorService.shutdown();
        }
    }

    /**
     * Checks to see if the application is in the foreground.
     * On Lollipop MR1 and above, returns false if the device is locked.
     * Otherwise, determines whether the app's process has foreground importance.
     *
     *
     * @return true if the app is in the foreground, false if it is not.
     */
    public static boolean isAppInForeground(final Context context) {
        final KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked device means the app is not in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
                keyguardManager != null &&
                keyguardManager.isDeviceLocked()) {
            return false;
        }

        final ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        // Fills myProcess with the calling process's own state.
        ActivityManager.getMyMemoryState(myProcess);

        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static void showNotification(
            final DisplayNotificationInfo displayNotificationInfo,
            final Context context) {
        // Show the notification using the notification manager
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is posted and no error is raised.
        if (notificationManager != null) {
            notificationManager.notify(
                    displayNotificationInfo.mTag,
                    displayNotificationInfo.mId,
                    displayNotificationInfo.mNotificationBuilder.build());
        }
    }

    private static Future<Bitmap> startImageDownloadInBackground(
            final NotificationParams notificationParams,
            final ExecutorService executorService) {
        final ImageDownload imageDownload = ImageDownload.create(notificationParams.getString(
                "a3l.notification.image"));
        // A null from ImageDownload.create means nothing is submitted, and no image is applied.
        if (imageDownload == null) {
            return null;
        }
        return executorService.submit(imageDownload);
    }

    private static void waitForImageDownloadAndApply(
            final Future<Bitmap> imageDownload,
            final Notification.Builder notificationBuilder) {
        if (imageDownload == null) {
            // nothing to show with {@code notificationBuilder}
            return;
        }

        try {
            // Waits at most 5 seconds, and the notification is posted whether or not the image
            // arrives.
            final Bitmap bitmap = imageDownload.get(5l, TimeUnit.SECONDS);
            if (bitmap != null) {
                // this is large icon on left, to right of content
                notificationBuilder.setLargeIcon(bitmap);
                // this is large picture shown on expanding notification
                notificationBuilder.setStyle(new Notification.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null));
            }
        } catch (ExecutionException ex) {
            // The cause holds the exception thrown by the download task.
            Log.w("ADM", "Failed to download image: " + ex.getCause());
        } catch (InterruptedException ex) {
            Log.w("ADM", "Interrupted while downloading image, showing notification without it");
            // cancel(true) interrupts the download, and the interrupt flag is restored for this
            // thread's callers.
            imageDownload.cancel(true);
            Thread.currentThread().interrupt();
        } catch (TimeoutException ex) {
            Log.w("ADM", "Failed to download image in time, showing notification without it");
            // Stops the late download so shutdown does not leave it running.
            imageDownload.cancel(true);
        }
    }
}
