/*
 * Bridges the Fyber ad SDK to native code. onInitialize stores the activity and starts Fyber with
 * the app id and security token, with Fyber's own completion and reward notifications turned off.
 * onShowOffer acts only on the "rewarded_video" offer id: it requests a rewarded video with a
 * virtual-currency requester attached, and the listener objects it creates report outcomes through
 * the native onOfferEvent using the SEL_ selectors. onSuspend and onResume pause and resume
 * AdColony only when it is configured. onInitialize must run before onShowOffer or onResume, since
 * both use m_Activity.
 */
package com.g5e.xpromo;

import android.app.Activity;

import com.fyber.Fyber;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.g5e.KDNativeContext;
import com.jirbo.adcolony.AdColony;

class FyberBloatware implements IActivityListener
{
	static final String LOG_TAG = "FyberBloatware";

	// event selectors passed to onOfferEvent
	static final int SEL_onTouch = 0;
	static final int SEL_onClose = 1;
	static final int SEL_onShow	 = 2;
	static final int SEL_onFail	 = 3;
	
	/**
	 * Implemented in native code; intevent takes one of the SEL_ values and data may be null.
	 */
	native void onOfferEvent(int intevent, String offerId, String data);

	final boolean m_isDebugMode;
	final String m_appId;
	final String m_securityToken;
	Activity m_Activity;

	FyberBloatware(String appId, String securityToken, boolean debugMode)
	{
		m_appId = appId;
		m_securityToken = securityToken;
		m_isDebugMode = debugMode;
	}

	public void onInitialize(Activity activity)
	{
		m_Activity = activity;

		Fyber.Settings settings = Fyber.with(m_appId, m_Activity)
			.withSecurityToken(m_securityToken)
			.start();
			
		settings.notifyUserOnCompletion(false);
		settings.notifyUserOnReward(false);
	}

	public void onShutdown()
	{
	}

	public void onSuspend()
	{
		if(AdColony.isConfigured()) {
			AdColony.pause();
		}
	}

	public void onResume()
	{
		if(AdColony.isConfigured()) {
			AdColony.resume(m_Activity);
		}
	}

	public void onReport(long dwRuntime, String offer, String ad, String[] vars)
	{
	}

	public void onPurchase(Object appData, String inAppItem, int amount, String currencyCode)
	{
	}

	static int lastRequestCode = 61886;
	
	static native KDNativeContext kdActivityNativeContext();

	public void onShowOffer(String offerId)
	{
		if ("rewarded_video".equals(offerId))
		{
			final RewardedVideoShowListener rvTask = new RewardedVideoShowListener(this, offerId);
			final VirtualCurrencyRequester cvTask = VirtualCurrencyRequester.create(new VirtualCurrencyResultCallback(this, offerId));
			// Chaining the currency requester routes the reward result to
			// VirtualCurrencyResultCallback, while rvTask receives the video request's own
			// callbacks.
			RewardedVideoRequester.create(rvTask).withVirtualCurrencyRequester(cvTask).request(m_Activity);
		}
	}
}
