/*
 * Pushes a running frame count, starting at 1, on every Choreographer frame and re-registers
 * itself for the next one. Registration and removal are posted to
 * KDNativeContext.dispatchMainQueue so they reach the Choreographer of that queue's thread.
 */
package com.g5e;

import android.content.Context;
import android.view.Choreographer;

public class KDDispatchSourceDisplayLink extends KDNativeDispatchSource implements Choreographer.FrameCallback
{
	long frameCount;

	KDDispatchSourceDisplayLink(Context ctx)
	{
		super(ctx);
		KDNativeContext.dispatchMainQueue.post(() -> Choreographer.getInstance().postFrameCallback(this));
	}

	@Override
	public void Cancel()
	{
		KDNativeContext.dispatchMainQueue.post(() -> Choreographer.getInstance().removeFrameCallback(this));
		super.Cancel();
	}

	@Override
	public void doFrame(long frameTimeNanos)
	{
		PushData(++frameCount);
		Choreographer.getInstance().postFrameCallback(this);
	}
}
