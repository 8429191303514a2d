/*
 * Adapts an analytics tracker to the activity-listener lifecycle: a Feature created at
 * initialization opens and closes sessions on resume and suspend, and reported events are
 * forwarded until shutdown clears it.
 */
package com.g5e.xpromo;

import android.app.Activity;

import com.kochava.android.tracker.Feature;

class KochavaBloatware implements IActivityListener
{
	KochavaBloatware(String pApiKey, boolean pIsDebug)
	{
		m_apiKey = pApiKey;
		
		Feature.enableDebug(pIsDebug);
		Feature.setErrorDebug(pIsDebug);
	}

	@Override
	public void onInitialize(Activity pActivity) {
		m_Feature = new Feature(pActivity, m_apiKey);
	}

	@Override
	public void onResume() {
		m_Feature.startSession();
	}

	@Override
	public void onShowOffer(String pOfferID) {
	}

	@Override
	public void onSuspend() {
		m_Feature.endSession();
	}

	@Override
	public void onShutdown() {
		m_Feature = null;
	}

	@Override
	public void onReport(long pTimestamp, String pEvent, String[] pArgs) {

		if (m_Feature == null)
			return;

		if (pArgs.length == 0)
		{
			m_Feature.event(pEvent, null);
		}
		else if (pEvent.equals("inapp_purchase"))
		{
			// The purchase payload is taken from the last argument only when there are at least
			// three; with one or two arguments the event is sent with null data.
			String jsonData = pArgs.length > 2 ? pArgs[pArgs.length - 1] : null;
			m_Feature.event(pEvent, jsonData);
		}
	}

	private Feature m_Feature;
	final String m_apiKey;
}
