/*
 * Turns memory trim callbacks into pushed values: levels at or above TRIM_MEMORY_RUNNING_CRITICAL
 * push 0 then 4, levels from TRIM_MEMORY_RUNNING_LOW push 0 then 2, and lower levels push nothing.
 * onLowMemory is handled as the critical level.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public class KDDispatchSourceMemoryPressure extends KDNativeDispatchSource implements ComponentCallbacks2
{
	KDDispatchSourceMemoryPressure(Context ctx)
	{
		super(ctx);
		m_Context.registerComponentCallbacks(this);
	}

	@Override
	public void Cancel()
	{
		m_Context.unregisterComponentCallbacks(this);
		super.Cancel();
	}

	@Override
	public void onTrimMemory(int level)
	{
		if (level >= TRIM_MEMORY_RUNNING_CRITICAL)
		{
			PushData(0);
			PushData(4);
		}
		else if (level >= TRIM_MEMORY_RUNNING_LOW)
		{
			PushData(0);
			PushData(2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// ignore
	}

	@Override
	public void onLowMemory()
	{
		onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL);
	}
}
