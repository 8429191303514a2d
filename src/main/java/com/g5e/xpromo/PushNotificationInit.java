/*
 * Runs as a content provider to prepare push messaging. It initializes Firebase when Amazon Device
 * Messaging is unavailable, starts Pushwoosh lazily and then lets the A3L base provider
 * initialize. In every case, the finally block creates the low-importance "g5_passive" channel.
 */
package com.g5e.xpromo;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.util.A3LMessagingInitProvider;
import com.google.firebase.FirebaseApp;
import com.pushwoosh.notification.PushwooshNotificationSettings;

public class PushNotificationInit extends A3LMessagingInitProvider
{
    private void onCreated(Context context)
    {
        try
        {
            // passive channel: low importance and no sound
            NotificationChannelCompat.Builder builder = new NotificationChannelCompat.Builder(
                "g5_passive",
                NotificationManagerCompat.IMPORTANCE_LOW);
            // A channel needs a visible name, so the system's generic unknown-name string is used.
            builder.setName(context.getResources().getString(android.R.string.unknownName));
            builder.setSound(null, null);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(builder.build());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreate()
    {
        // An exception is printed and yields false. The passive channel is still created because
        // onCreated runs in finally, which also runs after a successful super.onCreate and before
        // its result is returned.
        try
        {
            ADMMessagingHelper adm = new ADMMessagingHelper();
            if (!adm.isADMAvailable(getContext()))
            {
                FirebaseApp.getInstance(); // pre-init firebase
            }

            PushwooshNotificationSettings.lazyInitPushwoosh(getContext());
            return super.onCreate();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            onCreated(getContext());
        }

        return false;
    }
}
