/*
 * Connects the game's store layer to Google Play Billing, building on KDStoreBase for the context,
 * public key, subscription groups and helpers. Construction connects a BillingClient, and once
 * setup finishes a restore reports owned purchases. Billing callbacks are moved onto the
 * activity's UI thread. There, onPurchasesUpdatedImpl matches purchases to requests by product ID,
 * checks each signature, sets state and notifies the context. Product details are polled:
 * GetProduct throws until the querySkuDetailsAsync callback has stored a result.
 */
package com.g5e.google;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener
{
	//==============================================================================================

	private BillingClient m_BillingClient;

	/**
	 * An absent key means no query has been made. A null value means a query is in flight. A
	 * non-null value is a finished result, which GetProduct uses once and then removes.
	 */
	final Map<String, BillingResult> m_ProductRequests = new HashMap<>();
	final Map<String, ProductImpl> m_Products = new HashMap<>();
	/**
	 * Keyed by product ID, so a new BeginPurchase for the same product replaces the older request.
	 * The null key holds the latest restore.
	 */
	final Map<String, RequestImpl> m_Requests = new HashMap<>();

	//==============================================================================================

	public KDStore(KDNativeStore.Context context) throws JSONException
	{
		super(context);

		m_BillingClient = BillingClient.newBuilder(context.getNative().getActivity())
			.setListener(this)
			.enablePendingPurchases()
			.build();
		m_BillingClient.startConnection(this);
	}

	//==============================================================================================

	@Override
	public void	onBillingSetupFinished(@NonNull BillingResult result)
	{
		// Runs whatever the setup result was.
		m_Context.getNative().getActivity().runOnUiThread(this::RestorePurchases);
	}

	@Override
	public void onBillingServiceDisconnected()
	{
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases)
	{
		// Moving the work here keeps all request bookkeeping on the activity's UI thread.
		m_Context.getNative().getActivity().runOnUiThread(() -> onPurchasesUpdatedImpl(result, purchases));
	}

	// states: -1 none, 0 succeeded, 1 failed, 2 restored, 3 canceled
	private void onPurchasesUpdatedImpl(@NonNull BillingResult result, List<Purchase> purchases)
	{
		switch (result.getResponseCode())
		{
			case BillingClient.BillingResponseCode.OK:
				if (purchases == null)
					break;

				for (Purchase purchase : purchases)
				{
					// Only the first SKU of each purchase is matched.
					String productID = purchase.getSkus().get(0);

					if (purchase.getPurchaseState() != 1)
					{
						continue; // report purchased only
					}

					// A purchase with no waiting request becomes a new restored request and stays
					// in the map.
					RequestImpl request = m_Requests.get(productID);
					if (request == null)
					{
						request = new RequestImpl(productID); // treat as RESTORED
						request.SetState(2, purchase);
						m_Requests.put(productID, request);
					}

					try
					{
						verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
						// A request still at -1, just begun by BeginPurchase, becomes succeeded
						// (0), and any other becomes restored (2). For example, a purchase of
						// "gold" gives 0, and the same purchase seen again on a later restore
						// gives 2.
						request.SetState((request.GetState() == -1) ? 0 : 2, purchase);
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						// The failed request keeps no Purchase, so FinishPurchase does nothing for
						// it.
						request.SetState(1, t.getLocalizedMessage());
					}

					m_Context.onRequestStateChanged(request);
				}

				break;

			case BillingClient.BillingResponseCode.USER_CANCELED:
				// Cancel and error results carry no SKU, so they apply to every request still at
				// state -1.
				for (RequestImpl request : m_Requests.values())
				{
					if (request.GetState() != -1)
						continue;

					request.SetState(3, getResponseDesc(result.getResponseCode()));
					m_Context.onRequestStateChanged(request);
				}
				break;

			default:
				for (RequestImpl request : m_Requests.values())
				{
					if (request.GetState() != -1)
						continue;

					request.SetState(1, getResponseDesc(result.getResponseCode()));
					m_Context.onRequestStateChanged(request);
				}
		}
	}

	//==============================================================================================

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
			.setSkuDetails((SkuDetails)product.GetNativeObject());

		// Owned subscriptions are checked first. If another SKU in the same subscription group as
		// this product is owned, its token is passed as the old SKU so the flow replaces it. Only
		// the first match is used.
		m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
			ArrayList<String> group = findStringGroup(m_SubscriptionGroups, product.GetID());
			if ((group != null) && (purchases != null))
			{
				for (Purchase purchase : purchases)
				{
					String productID = purchase.getSkus().get(0);
					if ((productID.equals(product.GetID())) || !group.contains(productID))
						continue;
					builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
						.setOldSkuPurchaseToken(purchase.getPurchaseToken())
						.build());
					break;
				}
			}

			// A launch failure goes through onPurchasesUpdated with no purchases, which marks the
			// waiting requests failed or canceled.
			BillingResult response = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), builder.build());
			if (response.getResponseCode() != BillingClient.BillingResponseCode.OK)
				onPurchasesUpdated(response, null);
		});

		// The request is registered right away, ahead of the async query, so the purchase callback
		// can find it.
		RequestImpl request = new RequestImpl(product.GetID());
		m_Requests.put(product.GetID(), request);
		return request;
	}

	@Override
	public void Close()
	{
		m_BillingClient.endConnection();
		// No other method may be called after Close, since the client is now null.
		m_BillingClient = null;

		super.Close();
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean isConsumable)
	{
		Purchase purchase = (Purchase)request.GetNativeObject();
		// Only requests set through SetState(int, Purchase) hold something to finish.
		if (purchase == null)
			return; // no purchase attached

		// Non-consumables are acknowledged. Consumables are consumed, which also lets them be
		// bought again.
		if (!isConsumable)
		{
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
			m_BillingClient.acknowledgePurchase(params, response -> {
				if (response.getResponseCode() != BillingClient.BillingResponseCode.OK)
					System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + response.getDebugMessage());
			});
		}
		else
		{
			ConsumeParams params = ConsumeParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
			m_BillingClient.consumeAsync(params, (response, outToken) -> {
				if (response.getResponseCode() != BillingClient.BillingResponseCode.OK)
					System.err.println("[KDStore] onConsumeResponse: " + response.getDebugMessage());
			});
		}
	}

	@Override
	public KDNativeStore.Product GetProduct(String productID)
	{
		// Trace for "x": the first call marks the query in flight and throws 5. After a callback
		// with an error, the next call removes that result and throws the mapped error, and the
		// call after that queries again. After a callback that returns details, the next call
		// returns the product.
		if (!m_Products.containsKey(productID))
		{
			BillingResult result = m_ProductRequests.get(productID);
			if (result != null)
			{
				m_ProductRequests.remove(productID);

				int err = getResponseErr(result.getResponseCode());
				if (err != 0)
				{
					System.err.println("[KDStore] GetProduct: " + result.getDebugMessage());
					throw new KDNativeError(err);
				}
			}
			else if (!m_ProductRequests.containsKey(productID))
			{
				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
					.setType(guessSkuType(productID))
					.setSkusList(Collections.singletonList(productID));
				// The null is stored before the query so that polls made while it runs do not send
				// duplicates.
				m_ProductRequests.put(productID, null);
				m_BillingClient.querySkuDetailsAsync(params.build(),
					(response, skuDetailsList) -> {
						m_ProductRequests.put(productID, response);
						if (skuDetailsList == null)
							return;
						for (SkuDetails skuDetails : skuDetailsList)
							m_Products.put(skuDetails.getSku(), new ProductImpl(skuDetails));
					});
			}
			throw new KDNativeError(5); // request still in progress
		}

		KDNativeStore.Product product = m_Products.get(productID);
		if (product == null)
			throw new KDNativeError(24); // product unavailable

		return product;
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		RequestImpl request = new RequestImpl(null);

		// SUBS purchases are queried first and INAPP after. A failed SUBS query is not reported,
		// and only the INAPP result decides the restore state.
		m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
				onPurchasesUpdated(result, purchases);
			m_BillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result1, purchases1) -> {
				int responseCode = result1.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK)
				{
					onPurchasesUpdated(result1, purchases1);
					request.SetState(2, (String)null);
				}
				else
				{
					request.SetState(1, getResponseDesc(responseCode));
				}
				m_Context.onRequestStateChanged(request);
			});
		});

		// Replaces any earlier restore request.
		m_Requests.put(null, request);
		return request;
	}

	//==============================================================================================

	static class RequestImpl extends KDNativeStore.Request
	{
		final String productId;

		private int state = -1; // no state yet
		private String error = null;

		/**
		 * Set only by SetState(int, Purchase), and cleared by the string overload.
		 */
		private Purchase purchase;

		RequestImpl(String productId)
		{
			this.productId = productId;
		}

		final void SetState(int state, String error)
		{
			this.state = state;
			this.error = error;
			this.purchase = null;
		}

		final void SetState(int state, Purchase purchase)
		{
			this.state = state;
			this.error = null;
			this.purchase = purchase;
		}

		@Override
		public String GetProductID()
		{
			return productId;
		}

		@Override
		public String GetReceipt()
		{
			// This getter and the next two read the purchase directly, so they need a request that
			// holds one.
			return purchase.getOriginalJson();
		}

		@Override
		public String GetOrderID()
		{
			return purchase.getOrderId();
		}

		@Override
		public int GetQuantity()
		{
			return purchase.getQuantity();
		}

		@Override
		public int GetState()
		{
			return state;
		}

		@Override
		public String GetLocalizedError()
		{
			return error;
		}

		@Override
		public Object GetNativeObject()
		{
			return purchase;
		}
	}

	static class ProductImpl extends KDNativeStore.Product
	{
		final SkuDetails skuDetails;

		ProductImpl(SkuDetails skuDetails)
		{
			this.skuDetails = skuDetails;
		}

		@Override
		public int GetRewardAmount()
		{
			return 0;
		}

		@Override
		public String GetCurrencyCode()
		{
			return skuDetails.getPriceCurrencyCode();
		}

		@Override
		public String GetID()
		{
			return skuDetails.getSku();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return skuDetails.getDescription();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return skuDetails.getPrice();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return skuDetails.getTitle();
		}

		@Override
		public Object GetNativeObject()
		{
			return skuDetails;
		}

		@Override
		public String GetIconURL() { return skuDetails.getIconUrl(); }
	}
}
