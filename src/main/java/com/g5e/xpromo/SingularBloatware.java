/*
 * Connects the host activity's lifecycle and purchase callbacks to the Singular SDK. The
 * constructor stores the API key, app id and debug flag, and onInitialize hands them to
 * Singular.initialize. Suspend and resume map to Singular's pause and resume calls. Purchases are
 * reported as revenue, and the shutdown, report and offer callbacks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;

import net.singular.sdk.Singular;

class SingularBloatware implements IActivityListener
{
	//---------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------
	final String m_apiKey;
	final String m_appId;
	final boolean m_isDebugMode;

	//---------------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------------
	SingularBloatware(String i_apiKey, String i_appId, boolean i_isDebugMode)
	{
		m_apiKey = i_apiKey;
		m_appId = i_appId;
		m_isDebugMode = i_isDebugMode;
	}

	//---------------------------------------------------------------------------------
	// Overridden methods from the IActivityListener interface
	//---------------------------------------------------------------------------------
	@Override
	public void onInitialize(Activity i_activity)
	{
		// The key, id and debug flag are read only here.
		Singular.initialize(i_activity, m_apiKey, m_appId, m_isDebugMode);
	}
	
	@Override
	public void onShutdown()
	{
	}

	@Override
	public void onSuspend()
	{
		// The listener's suspend event maps to Singular's pause call.
		Singular.onPause();
	}

	@Override
	public void onResume()
	{
		Singular.onResume();
	}

	@Override
	public void onReport(long i_ts, String i_errorCode, String i_errorText, String[] i_errorSignature)
	{
	}

	@Override
	public void onPurchase(Object i_inAppBillingPurchase, String i_priceString, int i_priceInCents, String i_transactionId)
	{
		// Purchases with a null price string are not reported to Singular.
		if (i_priceString != null)
		{
			// The price string, the fixed value 1 and the cent amount are passed in that order;
			// the billing object and transaction id are not forwarded.
			Singular.trackRevenue(i_priceString, 1, i_priceInCents);
		}
	}

	@Override
	public void onShowOffer(String i_offerId)
	{
	}
}
