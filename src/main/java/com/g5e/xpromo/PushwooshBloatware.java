/*
 * Registers the device with Pushwoosh using the game's app ID and hands the resulting hardware ID
 * to native code. It also lets PWNotificationServiceExtension follow the activity's resume,
 * suspend and shutdown. m_manager is set only by a successful onInitialize and is cleared by
 * onShutdown.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import java.util.Map;

import org.json.JSONObject;

class PushwooshBloatware implements IActivityListener
{
    final String m_apiKey;
    private Context m_context;
    private Pushwoosh m_manager;

    PushwooshBloatware(String apiKey)
    {
        m_apiKey = apiKey;
    }

    public void onInitialize(Activity activity)
    {
        m_context = activity;
        try
        {
            m_manager = Pushwoosh.getInstance();
            m_manager.setSenderId("YOUR_GCM_SENDER_ID");
            m_manager.setAppId(m_apiKey);
            m_manager.registerForPushNotifications();
            gotHardwareID(m_manager.getHwid());
            PWNotificationServiceExtension.LoadListeners(m_context);
        }
        catch (Exception e)
        {
            m_manager = null;
            throw new Error(e);
        }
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
        PWNotificationServiceExtension.onResume();
    }

    @Override
    public void onShutdown()
    {
        m_manager = null;
        PWNotificationServiceExtension.onShutdown();
    }

    @Override
    public void onSuspend()
    {
        PWNotificationServiceExtension.onSuspend();
    }

    public void sendTags(Map<String, Object> tags)
    {
        TagsBundle.Builder builder = new TagsBundle.Builder();
        builder.putAll(new JSONObject(tags));
        // Called before a successful onInitialize or after onShutdown, m_manager is null and this
        // throws NullPointerException.
        m_manager.setTags(builder.build());
    }

    native void gotHardwareID(String hardwareID);
}
