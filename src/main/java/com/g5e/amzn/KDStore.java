/*
 * Connects the game's store layer to Amazon In-App Purchasing. Each PurchasingService call returns
 * a RequestId, which m_Requests maps to the RequestImpl handed back to the caller. The SDK's
 * listener callbacks then look up that request, set its state and report it through
 * context.onRequestStateChanged. Product data is fetched by polling: GetProduct throws until
 * onProductDataResponse has stored an answer. Receipts travel as a small JSON string built by
 * receiptToString, and FinishPurchase parses the receiptId back out of it to report fulfillment.
 */
package com.g5e.amzn;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KDStore implements PurchasingListener, KDNativeStore.Provider
{
	//==============================================================================================

	private final KDNativeStore.Context context;

	/**
	 * SKUs with a getProductData query in flight, so that repeated polling through GetProduct
	 * sends only one query per SKU.
	 */
	final Set<String> m_ProductRequests = new HashSet<>();
	/**
	 * A present key means the SDK has answered for that SKU. A null value marks the SKU as
	 * unavailable, so containsKey and get give different answers here.
	 */
	final Map<String, ProductImpl> m_Products = new HashMap<>();
	final Map<RequestId, RequestImpl> m_Requests = new HashMap<>();

	//==============================================================================================

	public KDStore(KDNativeStore.Context context)
	{
		this.context = context;

		// Every SDK result arrives only through the listener callbacks below, so the request
		// methods depend on this registration.
		PurchasingService.registerListener(context.getNative().getActivity(), this);
	}

	//==============================================================================================

	private String receiptToString(Receipt receipt, UserData userData)
	{
		// A null receipt gives null, which GetReceipt passes on and FinishPurchase reads as
		// nothing to fulfil. Otherwise the result adds a fixed iapVersion and the sandbox flag to
		// the fields shown below.
		if (receipt == null)
			return null;

		//"sandbox":true,"userId":"1234567890","productId":"premium.12345","receiptId":"..."

		return String.format(
			"{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
			PurchasingService.IS_SANDBOX_MODE ? "true" : "false",
			userData.getUserId(),
			receipt.getSku(),
			receipt.getReceiptId());
	}

	//==============================================================================================
	// KDNativeStore.Provider

	@Override
	public void Close()
	{
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product)
	{
		// The call returns only an id, and the outcome comes later in onPurchaseResponse. The new
		// request stays at state -1 until then.
		RequestId r = PurchasingService.purchase(product.GetID());
		RequestImpl request = new RequestImpl(product.GetID());
		m_Requests.put(r, request);
		return request;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean isConsumable)
	{
		// GetReceipt gives text only for states 0 and 2, so failed or canceled requests skip
		// fulfillment.
		String receipt = request.GetReceipt();
		if (receipt == null)
			return; // no successful receipt

		try
		{
			JSONObject receiptJSON = new JSONObject(receipt);
			// Reads back the receiptId written by receiptToString. Any parse or SDK error is
			// printed and rethrown as KDNativeError.
			String receiptId = receiptJSON.optString("receiptId", null);
			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			throw new KDNativeError(29);
		}
	}

	@Override
	public KDNativeStore.Product GetProduct(String productID)
	{
		// Trace for "a": the first call sends the query and throws 5, and a second call throws 5
		// without sending a new query. Once "a" is reported unavailable, m_Products holds "a"→null
		// and the call throws 24.
		if (!m_Products.containsKey(productID))
		{
			if (!m_ProductRequests.contains(productID))
			{
				Set<String> products = new HashSet<>();
				products.add(productID);
				PurchasingService.getProductData(products);
				m_ProductRequests.add(productID);
			}
			throw new KDNativeError(5); // request still in progress
		}

		KDNativeStore.Product product = m_Products.get(productID);
		if (product == null)
			throw new KDNativeError(24); // product unavailable

		return product;
	}

	@Override
	public String GetAppLink()
	{
		// The link is built from the running activity's package name.
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
	}

	@Override
	public String GetTitle()
	{
		return "Amazon Appstore";
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		// Passing true asks for the full purchase history rather than only the changes since the
		// last query. A null product id marks this request as the restore as a whole.
		RequestId r = PurchasingService.getPurchaseUpdates(true);
		RequestImpl request = new RequestImpl(null);
		m_Requests.put(r, request);
		return request;
	}

	@Override
	public void RequestReview()
	{
		throw new KDNativeError(31);
	}

	//==============================================================================================
	// PurchasingListener

	@Override
	public void onProductDataResponse(ProductDataResponse productDataResponse)
	{
		for (Map.Entry<String, Product> entry : productDataResponse.getProductData().entrySet())
		{
			String productSku = entry.getKey();
			m_Products.put(productSku, new ProductImpl(entry.getValue()));
			m_ProductRequests.remove(productSku);
		}
		// Storing null for an unavailable SKU makes GetProduct throw 24 instead of querying again.
		for (String productSku : productDataResponse.getUnavailableSkus())
		{
			m_Products.put(productSku, null);
			m_ProductRequests.remove(productSku);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		RequestId r = purchaseResponse.getRequestId();
		// A response whose id was never issued here gets a fresh request named after the receipt's
		// SKU, so it is still reported.
		if (!m_Requests.containsKey(r))
			m_Requests.put(r, new RequestImpl(purchaseResponse.getReceipt().getSku()));

		RequestImpl request = m_Requests.get(r);
		// The context is notified only on a change of state, so a repeated response with the same
		// status is not reported twice.
		int oldState = request.GetState();

		// states: 0 succeeded, 1 failed, 2 restored, 3 canceled
		switch (purchaseResponse.getRequestStatus())
		{
			case SUCCESSFUL:
				request.SetState(0, receiptToString(purchaseResponse.getReceipt(), purchaseResponse.getUserData()));
				break;

			case ALREADY_PURCHASED:
				// The debug text lands in the receipt field, where GetReceipt hides it for state 1
				// and GetLocalizedError returns it.
				request.SetState(1, "Failure to purchase since item is already owned");
				break;

			// Any other status becomes canceled (3) with the localized text.
			default:
				request.SetState(3, context.getString("purchase_canceled"));
				break;
		}

		if (oldState != request.GetState())
			context.onRequestStateChanged(request);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		RequestId r = purchaseUpdatesResponse.getRequestId();
		if (!m_Requests.containsKey(r))
			m_Requests.put(r, new RequestImpl(null));

		RequestImpl request = m_Requests.get(r);

		switch (purchaseUpdatesResponse.getRequestStatus())
		{
			case SUCCESSFUL:
				List<Receipt> receiptList = purchaseUpdatesResponse.getReceipts();
				// Each receipt that is not canceled is reported as its own restored (2) request,
				// apart from the restore request itself.
				for (Receipt receipt : receiptList)
				{
					if (!receipt.isCanceled())
					{
						RequestImpl temp = new RequestImpl(receipt.getSku());
						temp.SetState(2, receiptToString(receipt, purchaseUpdatesResponse.getUserData()));
						context.onRequestStateChanged(temp);
					}
				}
				// For the next page, the same request object is re-keyed under the id of the
				// follow-up query (false continues from the last page). Its state is left
				// unchanged until the final page.
				if (purchaseUpdatesResponse.hasMore())
				{
					m_Requests.remove(r);
					m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
				}
				else
				{
					// State 2 with null text marks the restore as complete.
					request.SetState(2, null);
				}
				break;

			default:
				request.SetState(3, context.getString("purchase_canceled"));
				break;
		}

		// fake unlock request
		if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full"))
		{
			RequestImpl temp = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
			temp.SetState(2, null);
			context.onRequestStateChanged(temp);
		}

		// This runs once per page, including intermediate pages whose state did not change.
		context.onRequestStateChanged(request); // notify availability of query remote purchases
	}

	@Override
	public void onUserDataResponse(UserDataResponse userDataResponse)
	{

	}

	//==============================================================================================

	static class RequestImpl extends KDNativeStore.Request
	{
		final String productId;

		/**
		 * The receipt field holds the receipt JSON for states 0 and 2, and the error text
		 * otherwise.
		 */
		private int state = -1; // no state yet
		private String receipt = null;

		RequestImpl(String productId)
		{
			this.productId = productId;
		}

		/**
		 * Overwrites both fields together, and the second argument's meaning follows the state.
		 */
		final void SetState(int state, String error)
		{
			this.state = state;
			this.receipt = error;
		}

		@Override
		public String GetProductID()
		{
			return productId;
		}

		@Override
		public String GetReceipt()
		{
			if ((state == 0) || (state == 2))
				return receipt;
			else
				return null;
		}

		@Override
		public String GetOrderID() throws JSONException
		{
			return new JSONObject(GetReceipt()).getString("receiptId");
		}

		@Override
		public int GetState()
		{
			return state;
		}

		@Override
		public String GetLocalizedError()
		{
			return receipt; // debug message, no localization
		}

		@Override
		public Object GetNativeObject()
		{
			return receipt; // receipt string
		}
	}

	/**
	 * Wraps an SDK Product, and every getter reads it directly.
	 */
	static class ProductImpl extends KDNativeStore.Product
	{
		final Product product;

		ProductImpl(Product product)
		{
			this.product = product;
		}

		@Override
		public int GetRewardAmount()
		{
			CoinsReward reward = product.getCoinsReward();
			// Returns 0 when the product carries no coins reward.
			return (reward != null) ? reward.getAmount() : 0;
		}

		@Override
		public String GetCurrencyCode()
		{
			return null; // no api for that
		}

		@Override
		public String GetID()
		{
			return product.getSku();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return product.getDescription();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return product.getPrice();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return product.getTitle();
		}

		@Override
		public Object GetNativeObject()
		{
			return product;
		}

		@Override
		public String GetIconURL()
		{
			return product.getSmallIconUrl();
		}
	}
}
