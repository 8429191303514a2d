/*
 * Watches activity results for one request code and, on a RESULT_OK match, queues its own removal
 * and maps the ENGAGEMENT_STATUS extra to a native offer event: CLOSE_FINISHED sends SEL_onTouch,
 * CLOSE_ABORTED SEL_onClose, ERROR SEL_onFail, and any other status sends nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;

import com.g5e.KDNativeContext;

class RewardedVideoActivityResultListener implements KDNativeContext.OnResultListener
{
	final RewardedVideoShowListener parent;
	final int activityRequestCode;
	
	RewardedVideoActivityResultListener(RewardedVideoShowListener parent, int activityRequestCode) {
		this.parent = parent;
		this.activityRequestCode = activityRequestCode;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results are ignored, and the listener stays registered
		// for later results.
		if ((requestCode != this.activityRequestCode) || (resultCode != Activity.RESULT_OK)) return;
		
		// we don't expect any further intents
		KDNativeContext.dispatchMainQueue.post(new RemoveResultListenerTask(this, this));
		
		final String event = data.getStringExtra("ENGAGEMENT_STATUS");
		
		if (event.equals("CLOSE_FINISHED")) {
			parent.bloatware.onOfferEvent(FyberBloatware.SEL_onTouch, parent._offerID, null);
		}
		else if (event.equals("CLOSE_ABORTED")) {
			parent.bloatware.onOfferEvent(FyberBloatware.SEL_onClose, parent._offerID, null);
		}
		else if (event.equals("ERROR")) {
			parent.bloatware.onOfferEvent(FyberBloatware.SEL_onFail, parent._offerID, null);
		}
	}
}
