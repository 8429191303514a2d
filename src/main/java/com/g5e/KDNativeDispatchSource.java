package com.g5e;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A source of events for the engine. Data pushed before the engine holds the source (Start) is
 * kept and handed on then; after Cancel nothing more reaches the engine.
 */
public class KDNativeDispatchSource
{
	static native void kdHandleSourceData(long handle, long data);

	protected final Context m_Context;
	private long m_NativeHandle;
	private List<Long> m_Pending = new ArrayList<>();

	KDNativeDispatchSource(Context context)
	{
		m_Context = context;
	}

	public synchronized void Start(long handle)
	{
		m_NativeHandle = handle;
		if (m_Pending != null)
			for (long data : m_Pending)
				kdHandleSourceData(handle, data);
		m_Pending = null;
	}

	public synchronized void Cancel()
	{
		m_NativeHandle = 0;
		m_Pending = null;
	}

	protected synchronized void PushData(long data)
	{
		if (m_NativeHandle != 0)
			kdHandleSourceData(m_NativeHandle, data);
		else if (m_Pending != null)
			m_Pending.add(data);
	}
}
