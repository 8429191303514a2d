/*
 * Runnable that, when run, removes one result listener from the native activity context's
 * onResultListeners, letting removal be queued instead of done inline.
 */
package com.g5e.xpromo;

import com.g5e.KDNativeContext;

class RemoveResultListenerTask implements Runnable
{
	final RewardedVideoActivityResultListener parent;
	final KDNativeContext.OnResultListener listener;
	
	RemoveResultListenerTask(RewardedVideoActivityResultListener parent, KDNativeContext.OnResultListener listener) {
		this.parent = parent;
		this.listener = listener;
	}
	
	public void run() {
		FyberBloatware.kdActivityNativeContext().onResultListeners.remove(this.listener);
	}
}
