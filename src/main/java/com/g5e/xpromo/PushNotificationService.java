/*
 * Passes the push registration token, and push payloads that arrive through intents, to native
 * code. onInitialize requests the token from A3L messaging, joins the native context's new-intent
 * listener list and then checks the launch intent. Every intent with a string "g5_msg" extra has
 * that JSON forwarded to gotPushMessage with onOpen set to true. onShutdown removes the listener
 * again.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.amazon.A3L.messaging.A3LMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class PushNotificationService implements IActivityListener, KDNativeContext.OnNewIntentListener
{
    final KDNativeContext m_nativeContext;

    PushNotificationService(KDNativeContext nativeContext)
    {
        m_nativeContext = nativeContext;
    }

    @Override
    public void onInitialize(final Activity activity)
    {
        A3LMessaging.getToken()
            .addOnCompleteListener(new OnCompleteListener<String>()
            {
                public void onComplete(Task<String> registration)
                {
                    // On failure only a warning is logged, and native code receives no token from
                    // this request.
                    if (!registration.isSuccessful())
                    {
                        Log.w("xpromo", "Fetching registration token failed", registration.getException());
                        return;
                    }
                    gotRegistrationToken(registration.getResult());
                }
            });
        m_nativeContext.onNewIntentListeners.add(this);
        // Runs the launch intent on the UI thread through the same check as intents delivered
        // later, so a payload that started the activity is forwarded too.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                onNewIntent(activity, activity.getIntent());
            }
        });
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent)
    {
        BaseBundle data = intent.getExtras();
        // Intents with no extras or no g5_msg string carry no push payload and are ignored.
        if (data == null)
            return;

        String g5msg = data.getString("g5_msg");
        if (g5msg == null)
            return;

        gotPushMessage(g5msg, true);
    }

    @Override
    public void onPurchase(Object objectCounted, String productID, int priceCents, String orderID)
    {
    }

    @Override
    public void onReport(String eventName, String eventType, String[] arguments)
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onShutdown()
    {
        m_nativeContext.onNewIntentListeners.remove(this);
    }

    @Override
    public void onSuspend()
    {
    }

    static native void gotRegistrationToken(String registrationIdentifier);

    static native void gotPushMessage(String json, boolean onOpen);
}
