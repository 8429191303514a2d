/*
 * Runs Runnables on the looper of the thread that created the queue, which must have one. post
 * adds work to the concurrent queue and schedules the queue itself on the Handler, and run drains
 * it. Work added while draining runs in the same pass, because polling continues until the queue
 * is empty. NativeWorkItem carries two native arguments and a priority, and is drawn from and
 * returned to a static free list guarded by the class lock.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable
{
	private final Handler handler;

	static class NativeWorkItem implements Runnable, Comparable<NativeWorkItem>
	{
		static native void invoke(long fn, long arg);

		private static NativeWorkItem pool;

		private static NativeWorkItem obtain()
		{
			synchronized (NativeWorkItem.class)
			{
				if (pool != null)
				{
					NativeWorkItem item = pool;
					pool = item.next;
					item.next = null;

					return item;
				}
			}

			return new NativeWorkItem();
		}

		public static NativeWorkItem obtain(long fn, long arg, int priority)
		{
			NativeWorkItem item = obtain();
			item.firstArg = fn;
			item.secondArg = arg;
			item.priority = priority;
			return item;
		}

		public void recycle()
		{
			synchronized (NativeWorkItem.class)
			{
				priority = 0;
				firstArg = secondArg = 0;

				next = pool;
				pool = this;
			}
		}

		private NativeWorkItem next;

		long firstArg;
		long secondArg;
		int priority;

		@Override
		public void run()
		{
			invoke(firstArg, secondArg);
			// Returns the item to the pool, so nothing may keep using it after run.
			recycle();
		}

		@Override
		public int compareTo(NativeWorkItem other)
		{
			// Reversed comparison: an item with priority 5 orders before one with priority 1.
			return Integer.compare(other.priority, this.priority);
		}
	}

	public KDDispatchQueue()
	{
		// dispatch on the looper of the creating thread
		handler = new Handler(Looper.myLooper());
	}

	public void post(Runnable r)
	{
		add(r);
		handler.post(this);
	}

	@Override
	public void run()
	{
		// drop pending posts of this queue; the loop below drains everything queued so far.
		handler.removeMessages(0);

		// ultra-fast-pop without enumeration allocations.
		Runnable work;
		while ((work = poll()) != null)
		{
			work.run();
		}
	}
}
