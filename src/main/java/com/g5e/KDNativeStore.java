/*
 * Bridges the engine's store calls to a Provider class chosen at run time. The constructor builds
 * the provider by reflection and gives it a Context for reading the store config from meta-data,
 * localized strings and the native context, and for reporting request changes. Most calls pass
 * straight through. finishPurchase goes through FinishPurchaseAsync and reports its result with
 * kdHandleFinishPurchase. Both kinds of report reach the engine only while m_NativeHandle is
 * nonzero, and destroy zeroes it before closing the provider, so later callbacks are dropped.
 */
package com.g5e;

import androidx.core.util.Consumer;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's store: forwards the engine's calls to the provider that kdCreateStore chose, and
 * reports request state changes and finish results back under the engine's handle.
 */
public class KDNativeStore
{
	public interface Provider
	{
		String GetTitle();

		String GetAppLink();

		/** Polled: throws KDNativeError 5 while the product is loading, 24 when it is unknown. */
		Product GetProduct(String productID);

		Request BeginPurchase(Product product);

		Request RestorePurchases();

		void Close();

		/**
		 * A provider can override either level. This default calls FinishPurchase and reports 0
		 * once it returns, and FinishPurchase fails with 31 unless overridden. A thrown error
		 * therefore propagates to the caller and never reaches the callback.
		 */
		default void FinishPurchase(Request request, boolean isConsumable)
		{
			throw new KDNativeError(31);
		}

		default void FinishPurchaseAsync(Request request, boolean isConsumable, Consumer<Integer> callback)
		{
			FinishPurchase(request, isConsumable);
			callback.accept(0);
		}

		default void RequestReview()
		{
			throw new KDNativeError(31);
		}

		/**
		 * When neither method is overridden, askReview throws KDNativeError 31 to the engine.
		 */
		default void AskReview()
		{
			RequestReview();
		}
	}

	public interface Context
	{
		JSONObject getConfig();

		KDNativeContext getNative();

		String getString(String key);

		void onRequestStateChanged(Request request);
	}

	// states: -1 none, 0 purchased, 1 failed, 2 restored, 3 cancelled
	public static abstract class Request
	{
		public abstract String GetProductID();

		public abstract int GetState();

		public abstract String GetReceipt();

		public abstract String GetOrderID() throws JSONException;

		public abstract String GetLocalizedError();

		public abstract Object GetNativeObject();

		public int GetQuantity()
		{
			return 1;
		}
	}

	public static abstract class Product
	{
		public abstract String GetID();

		public abstract String GetLocalizedTitle();

		public abstract String GetLocalizedDescription();

		public abstract String GetLocalizedPrice();

		public abstract String GetCurrencyCode();

		public abstract String GetIconURL();

		public abstract Object GetNativeObject();

		public int GetRewardAmount()
		{
			return 0;
		}
	}

	static native void kdHandleRequestStateChanged(long handle, Request request);

	static native void kdHandleFinishPurchase(long handle, Request request, int result);

	private final KDNativeContext m_NativeContext;
	/**
	 * volatile so that the zero written by destroy is seen by callbacks running on any thread.
	 */
	private volatile long m_NativeHandle;
	private final Provider m_Provider;

	KDNativeStore(KDNativeContext nativeContext, long nativeHandle, Class<?> providerClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		m_NativeContext = nativeContext;
		// Set before the provider is built: providers may report replayed purchases from their
		// constructors.
		m_NativeHandle = nativeHandle;
		Context context = new Context()
		{
			@Override
			public JSONObject getConfig()
			{
				// The config is a JSON string in meta-data under the package name plus
				// .STORE_CONFIG; for package a.b the key is a.b.STORE_CONFIG. A missing value and
				// a malformed one both yield null.
				String config = KDUtils.getMetaDataString(m_NativeContext.getActivity(), m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG");
				try
				{
					return config != null ? new JSONObject(config) : null;
				}
				catch (JSONException e)
				{
					return null;
				}
			}

			@Override
			public KDNativeContext getNative()
			{
				return m_NativeContext;
			}

			@Override
			public String getString(String key)
			{
				return KDUtils.getLocalized(key);
			}

			@Override
			public void onRequestStateChanged(Request request)
			{
				// Read once into a local, so the zero check and the call use the same value even
				// if destroy runs in between.
				long handle = m_NativeHandle;
				if (handle != 0)
					kdHandleRequestStateChanged(handle, request);
			}
		};
		try
		{
			// The provider class needs a public constructor that takes exactly one Context.
			m_Provider = (Provider)providerClass.getConstructor(Context.class).newInstance(context);
		}
		catch (InvocationTargetException e)
		{
			// the provider's own error code goes to the engine as it is
			if (e.getCause() instanceof KDNativeError)
				throw (KDNativeError)e.getCause();
			// Any other failure of the constructor propagates still wrapped.
			throw e;
		}
	}

	String getTitle()
	{
		return m_Provider.GetTitle();
	}

	String getAppLink()
	{
		return m_Provider.GetAppLink();
	}

	Product getProduct(String productID)
	{
		return m_Provider.GetProduct(productID);
	}

	Request beginPurchase(Product product)
	{
		return m_Provider.BeginPurchase(product);
	}

	void finishPurchase(Request request, boolean isConsumable)
	{
		// The handle is read when the callback fires, not when finishPurchase was called, so a
		// result that arrives after destroy is dropped.
		m_Provider.FinishPurchaseAsync(request, isConsumable, result -> {
			long handle = m_NativeHandle;
			if (handle != 0)
				kdHandleFinishPurchase(handle, request, result);
		});
	}

	Request restorePurchases()
	{
		return m_Provider.RestorePurchases();
	}

	void askReview()
	{
		m_Provider.AskReview();
	}

	void destroy()
	{
		// Zeroed before Close, so any report the provider makes while closing is dropped.
		m_NativeHandle = 0;
		m_Provider.Close();
	}
}
