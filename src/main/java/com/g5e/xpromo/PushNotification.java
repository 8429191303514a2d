/*
 * Shows a push notification from the app itself while it is in the background, when the payload
 * carries a g5_msg JSON with a large_icon URL. handleIntent filters the intent and copies the
 * "a3l.notification." extras into the "gcm.n." keys that Firebase's NotificationParams reads, then
 * calls showNotification. That method builds the notification with Firebase's
 * CommonNotificationBuilder and downloads the large icon and the optional big image in parallel.
 * It posts the notification once the combined download task completes. A false result from
 * handleIntent means nothing was shown.
 */
package com.g5e.xpromo;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.g5e.xpromo.messaging.util.ImageDownload;
import com.g5e.xpromo.tasks.OnCompleteListener;
import com.g5e.xpromo.tasks.Task;
import com.g5e.xpromo.tasks.Tasks;
import com.google.firebase.messaging.CommonNotificationBuilder;
import com.google.firebase.messaging.NotificationParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PushNotification
{
    /**
     * Returns true as soon as the notification has been queued, before its images have loaded; any
     * exception while parsing or building is printed and gives false.
     */
    @SuppressWarnings({ "deprecation", "RestrictTo" })
    public static boolean handleIntent(Context context, Intent intent)
    {
        // Intents that arrive while the app is in the foreground are not shown here, and the
        // caller gets false.
        if (isAppForeground(context))
            return false;

        Bundle data = intent.getExtras();
        if (data == null)
            return false;

        final String g5msg = data.getString("g5_msg");
        if (g5msg == null)
            return false;

        try
        {
            final JSONObject g5 = new JSONObject(g5msg);
            // Payloads without a large icon URL are left to the caller.
            if (!g5.has("large_icon"))
                return false;

            // Iterates a snapshot of the keys because the loop adds new keys to the same bundle.
            // For example, "a3l.notification.title" is also stored as "gcm.n.title", and the
            // original key stays.
            for (String name : data.keySet().toArray(new String[0]))
            {
                if (name.startsWith("a3l.notification."))
                {
                    String suffix = name.substring("a3l.notification.".length());

                    // the channel key is read as gcm.n.android_channel_id
                    if (suffix.equals("channel_id"))
                        suffix = "android_channel_id";

                    String newKey = "gcm.n." + suffix;
                    data.putString(newKey, data.getString(name));
                }
            }

            final NotificationParams notificationParams = new NotificationParams(data);
            showNotification(context, notificationParams, g5);
            return true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts the app as background whenever the keyguard is in restricted input mode, even if the
     * process is in the foreground. Otherwise, getMyMemoryState fills in this process's
     * importance, which is compared with IMPORTANCE_FOREGROUND.
     */
    static boolean isAppForeground(Context context)
    {
        final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(
            Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode())
            return false;

        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance ==
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    @SuppressWarnings({ "deprecation", "RestrictTo" })
    static Task<?> showNotification(Context context, NotificationParams params, JSONObject notification)
        throws PackageManager.NameNotFoundException
    {
        // Falls back to an empty bundle when the manifest has no meta-data, so the channel and
        // notification builders never receive null.
        Bundle metaData = Bundle.EMPTY;
        ApplicationInfo applicationInfo = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (applicationInfo.metaData != null)
            metaData = applicationInfo.metaData;

        String notificationChannel = CommonNotificationBuilder.getOrCreateChannel(
            context,
            params.getNotificationChannelId(),
            metaData);
        final CommonNotificationBuilder.DisplayNotificationInfo displayNotificationInfo =
            CommonNotificationBuilder.createNotificationInfo(
                context,
                context,
                params,
                notificationChannel,
                metaData);

        final NotificationCompat.BigPictureStyle bigPictureStyle =
            new NotificationCompat.BigPictureStyle();
        Collection<Task<?>> downloads = new ArrayList<>();
        // The large icon URL comes from the g5 JSON and the big picture URL from the gcm.n.image
        // extra; when ImageDownload.create returns null for either one, that download is skipped.
        final String largeIconUrl = notification.optString("large_icon");
        final ImageDownload largeIconDownload = ImageDownload.create(largeIconUrl);
        if (largeIconDownload != null)
        {
            largeIconDownload.start((ExecutorService)AsyncTask.THREAD_POOL_EXECUTOR);
            // Each download is bounded to 60 seconds. Its listener closes the download and, on
            // success, passes the bitmap to setLargeIcon and to the shared big picture style.
            downloads.add(
                Tasks.withTimeout(largeIconDownload.getTask(), 60, TimeUnit.SECONDS)
                    .addOnCompleteListener(
                        new OnCompleteListener<Bitmap>()
                        {
                            @SuppressWarnings("deprecation")
                            public void onComplete(Task<Bitmap> task)
                            {
                                largeIconDownload.close();
                                if (task.isSuccessful())
                                {
                                    Log.i("FirebaseMessaging", "Successfully downloaded: " + largeIconUrl);
                                    bigPictureStyle.bigLargeIcon(task.getResult());
                                    displayNotificationInfo.a.setLargeIcon(task.getResult());
                                }
                                else
                                {
                                    Log.e(
                                        "FirebaseMessaging",
                                        "Failed to download: " + largeIconUrl,
                                        task.getException());
                                }
                            }
                        }));
        }
        final String imageUrl = params.getString("gcm.n.image");
        final ImageDownload imageDownload = ImageDownload.create(imageUrl);
        if (imageDownload != null)
        {
            imageDownload.start((ExecutorService)AsyncTask.THREAD_POOL_EXECUTOR);
            downloads.add(
                Tasks.withTimeout(imageDownload.getTask(), 60, TimeUnit.SECONDS)
                    .addOnCompleteListener(
                        new OnCompleteListener<Bitmap>()
                        {
                            @SuppressWarnings("deprecation")
                            public void onComplete(Task<Bitmap> task)
                            {
                                imageDownload.close();
                                if (task.isSuccessful())
                                {
                                    Log.i("FirebaseMessaging", "Successfully downloaded: " + imageUrl);
                                    // The style is attached only when the big image succeeds, so
                                    // the bigLargeIcon set by the other download shows in the
                                    // expanded view only if both downloads succeed.
                                    bigPictureStyle.bigPicture(task.getResult());
                                    displayNotificationInfo.a.setStyle(bigPictureStyle);
                                }
                                else
                                {
                                    Log.e(
                                        "FirebaseMessaging",
                                        "Failed to download: " + imageUrl,
                                        task.getException());
                                }
                            }
                        }));
        }

        final NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The listener does not check the outcome, so the notification is posted even when a
        // download failed or timed out, just without that image.
        return Tasks.whenAllComplete(downloads)
            .addOnCompleteListener(new OnCompleteListener<List<Task<?>>>()
            {
                public void onComplete(Task<List<Task<?>>> task)
                {
                    notificationManager.notify(
                        displayNotificationInfo.b,
                        displayNotificationInfo.c,
                        displayNotificationInfo.a.build());
                }
            });
    }
}
