/*
 * Forwards deep links to native code as URL strings. It sends the data URI of the launch intent
 * during onInitialize and the URI of every later intent delivered through the native context's
 * listener list. Intents without a data URI are ignored, and onShutdown stops the forwarding by
 * leaving the list.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

class URLHandler implements IActivityListener, KDNativeContext.OnNewIntentListener
{
    final KDNativeContext m_nativeContext;

    URLHandler(KDNativeContext nativeContext)
    {
        m_nativeContext = nativeContext;
    }

    @Override
    public void onInitialize(Activity activity)
    {
        Uri deepLink = activity.getIntent().getData();
        // The whole URI is passed in its string form, so native code does its own parsing.
        if (deepLink != null)
            handleOpenURL(deepLink.toString());
        m_nativeContext.onNewIntentListeners.add(this);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent)
    {
        Uri deepLink = intent.getData();
        if (deepLink != null)
            handleOpenURL(deepLink.toString());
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

    static native void handleOpenURL(String url);
}
