/*
 * Connects the game's lifecycle, purchase and report callbacks to the Adjust attribution SDK.
 * onInitialize configures and starts Adjust, adds the device ID to every event, forwards the
 * launch deep link and joins the native context's shared new-intent listener list, which
 * onShutdown leaves again. Purchases and mapped report events are sent only after onInitialize has
 * set m_config. The Adjust ID is fetched asynchronously and handed to native code through setAdID.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.g5e.KDNativeContext;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

class AdjustBloatware implements IActivityListener, KDNativeContext.OnNewIntentListener
{
    final String m_apiKey;
    final boolean m_isDebugMode;
    final String m_uniqueDeviceID;
    final String m_purchaseToken;
    /**
     * Keys are report event names and values are Adjust event tokens; names with no entry are not
     * tracked.
     */
    final Map<String, String> m_reportEventTokens;
    final KDNativeContext m_nativeContext;
    /**
     * Stays null until onInitialize runs, and the purchase and report guards test exactly this.
     */
    AdjustConfig m_config;

    AdjustBloatware(String apiKey, boolean isDebugMode, String uniqueDeviceID, String purchaseToken,
        Map<String, String> reportEventTokens, KDNativeContext context)
    {
        m_apiKey = apiKey;
        m_isDebugMode = isDebugMode;
        m_uniqueDeviceID = uniqueDeviceID;
        m_purchaseToken = purchaseToken;
        m_reportEventTokens = reportEventTokens;
        m_nativeContext = context;
    }

    /**
     * Adjust delivers the ID later on its own callback, and the value may be null.
     */
    void getAdIDAsync()
    {
        Adjust.getAdid(new OnAdidReadListener()
        {
            public void onAdidRead(@Nullable String adid)
            {
                setAdID(adid);
            }
        });
    }

    @Override
    public void onInitialize(final Activity activity)
    {
        // Debug builds report to the sandbox environment with verbose logging, and release builds
        // report to production.
        m_config = new AdjustConfig(
            activity,
            m_apiKey,
            (m_isDebugMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION));
        if (m_isDebugMode)
            m_config.setLogLevel(LogLevel.VERBOSE);
        Adjust.initSdk(m_config);

        // Added right after initSdk, so every event sent from here on carries the device ID as the
        // udid callback parameter.
        Adjust.addGlobalCallbackParameter("udid", m_uniqueDeviceID);

        Uri deepLink = activity.getIntent().getData();
        if (deepLink != null)
            Adjust.processDeeplink(
                new AdjustDeeplink(deepLink),
                activity.getApplicationContext());

        m_nativeContext.onNewIntentListeners.add(this);

        // The push token arrives asynchronously; on failure it is only logged, and Adjust gets no
        // token.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>()
            {
                public void onComplete(Task<String> task)
                {
                    if (task.isSuccessful())
                        Adjust.setPushToken(task.getResult(), activity);
                    else
                        Log.w(
                            "AdjustBloatware",
                            "Failed to get FCM registration token: " + task.getException().getMessage());
                }
            });
    }

    public void onNewIntent(Activity activity, Intent intent)
    {
        Uri deepLink = intent.getData();
        if (deepLink != null)
            Adjust.processDeeplink(
                new AdjustDeeplink(deepLink),
                activity.getApplicationContext());
    }

    @Override
    public void onPurchase(Object objectCounted, String productID, int priceCents, String orderID)
    {
        // Drops purchases reported before onInitialize, as well as purchases with no product ID.
        if (m_config == null)
            return;

        if (productID == null)
            return;

        AdjustEvent e = new AdjustEvent(m_purchaseToken);
        // Adjust takes revenue in currency units, so 499 cents becomes 4.99 USD.
        e.setRevenue(priceCents * 0.01d, "USD");
        e.setOrderId(orderID);
        // The order ID doubles as the deduplication ID, so Adjust can discard a repeated report of
        // the same order.
        e.setDeduplicationId(orderID);
        Adjust.trackEvent(e);
    }

    @Override
    public void onReport(String eventName, String eventType, String[] arguments)
    {
        if (m_config == null)
            return;

        String adjustToken = m_reportEventTokens.get(eventName);
        if (adjustToken == null)
            return;

        Adjust.trackEvent(new AdjustEvent(adjustToken));
    }

    @Override
    public void onResume()
    {
        Adjust.onResume();
    }

    @Override
    public void onShutdown()
    {
        m_nativeContext.onNewIntentListeners.remove(this);
    }

    @Override
    public void onSuspend()
    {
        Adjust.onPause();
    }

    static native void setAdID(@Nullable String adid);
}
