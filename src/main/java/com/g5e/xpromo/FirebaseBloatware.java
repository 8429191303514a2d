/*
 * Turns the game's report events into Firebase Analytics events. A mapped event name is logged
 * with an empty parameter bundle, and an inc_level report with at least two arguments also logs
 * level_up. onInitialize must run first, because m_analytics is null until then.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

class FirebaseBloatware implements IActivityListener
{
    /**
     * Keys are the game's report event names, and values are the Analytics event names to log.
     */
    final Map<String, String> m_reportEvents;
    FirebaseAnalytics m_analytics;

    FirebaseBloatware(Map<String, String> reportEvents)
    {
        m_reportEvents = reportEvents;
    }

    @Override
    public void onInitialize(Activity activity)
    {
        m_analytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public void onPurchase(Object objectCounted, String productID, int priceCents, String orderID)
    {
    }

    @Override
    public void onReport(String eventName, String eventType, String[] arguments)
    {
        String analyticsEvent = m_reportEvents.get(eventName);
        if (analyticsEvent != null)
        {
            if (analyticsEvent.equals("tutorial_complete"))
            {
                m_analytics.logEvent("tutorial_complete", new Bundle());
            }
            else
            {
                m_analytics.logEvent(analyticsEvent, new Bundle());
            }
        }

        // Both this and the mapped event can fire for one report. For arguments {"x", "12"},
        // level_up is logged with level 12, while a non-numeric second argument throws
        // NumberFormatException.
        if (eventType.equals("inc_level") && arguments.length >= 2)
        {
            Bundle param = new Bundle();
            param.putLong("level", Long.parseLong(arguments[1]));
            m_analytics.logEvent("level_up", param);
        }
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onShutdown()
    {
    }

    @Override
    public void onSuspend()
    {
    }
}
