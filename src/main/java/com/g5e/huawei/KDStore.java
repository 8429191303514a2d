/*
 * Connects a native store interface to the Huawei IAP client: it looks up product details,
 * launches purchases, restores owned items and consumes finished consumables. Each client call
 * returns a task whose success or failure callback updates a RequestImpl and reports it through
 * the context's onRequestStateChanged. Purchases run through an activity whose request code keys
 * m_Requests, so onActivityResult can find the matching request. Receipts of consumables being
 * finished are written to private shared preferences before consumption. They are removed once the
 * consume succeeds or reports the item as not owned or already consumed, and the constructor
 * retries whatever is left.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
	private static final String TAG = "KDStore[Huawei]";
	private final KDNativeStore.Context m_Context;
	private IapClient m_IapClient;
	/**
	 * Appended to the store link in GetAppLink; empty unless the config supplies STORE_ID.
	 */
	private String m_StoreID;
	/**
	 * Substrings that GetProductType looks for in product IDs; a null or empty value never
	 * matches.
	 */
	private String m_NonconsumablesSubstring;
	private String m_SubscriptionsSubstring;
	/**
	 * Request codes run from FIRST inclusive to LAST exclusive, the same range onActivityResult
	 * accepts, so the 1111 codes 2222 through 3332 are in use.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	/**
	 * Static, so every KDStore instance draws from one sequence; starting at LAST makes the first
	 * generated ID wrap to FIRST.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;
	/**
	 * Keys are raw receipt JSON strings of consumables awaiting consumption; the stored value only
	 * marks presence.
	 */
	private final SharedPreferences m_UnfinishedPurchases;
	/**
	 * A key mapped to null means a detail lookup is in flight; a non-null value is a fetched
	 * result not yet moved into m_Products.
	 */
	private final Map<String, ProductInfo> m_ProductRequests = new HashMap<>();
	/**
	 * A key mapped to null marks a product refused with one of the codes handled in
	 * onProductInfoFailure, so GetProduct throws error 24 for it.
	 */
	private final Map<String, ProductImpl> m_Products = new HashMap<>();
	private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();

	/**
	 * Advances and wraps the shared counter. From the initial 3333 the next value is 3334, which
	 * is at least LAST, so 2222 is returned; then 2223, and after 3332 it wraps to 2222 again.
	 */
	private static int generateRequestId() {
		int requestId = m_RequestSerialNo;
		requestId += 1;
		if (requestId >= ACTIVITY_REQUEST_CODE_LAST)
			requestId = ACTIVITY_REQUEST_CODE_FIRST;
		m_RequestSerialNo = requestId;
		return requestId;
	}

	public KDStore(KDNativeStore.Context context) {
		m_NonconsumablesSubstring = null;
		m_SubscriptionsSubstring = null;
		m_StoreID = "";
		m_Context = context;
		// Registers for activity results so purchase screens launched with these request codes
		// come back to onActivityResult; Close unregisters it.
		m_Context.getNative().onResultListeners.add(this);
		m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished",
				Activity.MODE_PRIVATE);

		m_IapClient = Iap.getIapClient(m_Context.getNative().getActivity());

		final JSONObject config = m_Context.getConfig();
		if (config != null) {
			m_StoreID = config.optString("STORE_ID", "");
			// A null fallback leaves these fields null when the keys are absent, which
			// GetProductType treats as no match.
			m_SubscriptionsSubstring = config.optString("SUBSCRIPTIONS", null);
			m_NonconsumablesSubstring = config.optString("NONCONSUMABLES", null);
		}

		// The environment and sandbox checks only log their outcome; nothing else waits on them.
		CheckEnvironment();

		// Retry saved unfinished purchases.
		final Map<String, ?> unfinished = m_UnfinishedPurchases.getAll();
		// Each leftover receipt is wrapped in a fresh request in state 0 so GetReceipt returns it,
		// consumption is retried, and the context is told about the purchase again.
		for (final String data : unfinished.keySet()) {
			try {
				InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(data);
				final RequestImpl request = new RequestImpl(inAppPurchaseData.getProductId());
				request.SetData(data);
				request.SetState(0, null);
				ConsumeProduct(request);
				m_Context.onRequestStateChanged(request);
			} catch (Throwable t) {
				t.printStackTrace();
				m_UnfinishedPurchases.edit().remove(data).commit();
			}
		}
	}

	private static void onEnvironmentFailure(Exception e) {
		Log.e(TAG, "Environment error");
	}

	/**
	 * The sandbox check runs only after the environment is reported ready; a failed environment
	 * check skips it.
	 */
	private void onEnvironmentReady(IsEnvReadyResult result) {
		Log.i(TAG, "Environment ready");
		CheckSandbox();
	}

	private static void onSandboxChecked(IsSandboxActivatedResult result) {
		if (result.getIsSandboxUser() || result.getIsSandboxApk()) {
			Log.i(TAG, "Sandbox active");
		} else {
			Log.i(TAG, "Sandbox is not active");
		}
		Log.i(TAG, "Sandbox: " + result.getErrMsg());
	}

	private static void onSandboxCheckFailure(Exception e) {
		Log.e(TAG, "CheckSandbox error: " + e.getLocalizedMessage());
	}

	private void CheckEnvironment() {
		Task<IsEnvReadyResult> task = m_IapClient.isEnvReady();
		task.addOnSuccessListener(this::onEnvironmentReady).addOnFailureListener(KDStore::onEnvironmentFailure);
	}

	private void CheckSandbox() {
		IsSandboxActivatedReq req = new IsSandboxActivatedReq();
		Task<IsSandboxActivatedResult> task = m_IapClient.isSandboxActivated(req);
		task.addOnSuccessListener(KDStore::onSandboxChecked).addOnFailureListener(KDStore::onSandboxCheckFailure);
	}

	/**
	 * Consumption succeeded, so the receipt no longer needs a retry at startup.
	 */
	void onConsumeResult(RequestImpl request, ConsumeOwnedPurchaseResult result) {
		m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
	}

	/**
	 * Called through RequestFailureListener when a consume task fails. A failure that isn't an
	 * IapApiException leaves the receipt stored, so it is retried only at the next construction.
	 */
	void onConsumeFailure(RequestImpl request, Exception e) {
		Log.e(TAG, e.getMessage());
		if(!(e instanceof IapApiException)) return;
		final int returnCode = ((IapApiException)e).getStatusCode();
		Log.e(TAG, "consumeOwnedPurchase returnCode: " + returnCode);
		// 60052 and 60053 are the codes GetResultDesc describes as item not owned and item already
		// consumed; a retry can't succeed, so the receipt is dropped.
		switch (returnCode) {
			case 60052:
			case 60053:
				m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
				break;
			default:
				// retry consumption later
				new Handler(Looper.getMainLooper()).postDelayed(() -> ConsumeProduct(request), 1000);
				break;
		}
	}

	private void ConsumeProduct(final RequestImpl request) {
		// After Close the client is null and this returns at once, leaving any stored receipt in
		// place for the next construction.
		if(m_IapClient  == null) return;
		// The purchase token comes from parsing the receipt; if parsing fails, the consume request
		// is still sent, without a token.
		Task<ConsumeOwnedPurchaseResult> task = m_IapClient.consumeOwnedPurchase(createConsumeOwnedPurchaseReq(request.GetReceipt()));
		task.addOnSuccessListener(new ConsumeSuccessListener(this, request)).addOnFailureListener(new RequestFailureListener(this, request));
	}

	/**
	 * Subscriptions are checked first, so an ID containing both substrings counts as a
	 * subscription. For example, with SUBSCRIPTIONS set to "sub" and no NONCONSUMABLES,
	 * "gold_sub_month" is a subscription and "gold_pack" is consumable.
	 */
	private int GetProductType(String productId) {
		if(m_SubscriptionsSubstring != null && !m_SubscriptionsSubstring.isEmpty()
				&& productId.contains(m_SubscriptionsSubstring))
			return IapClient.PriceType.IN_APP_SUBSCRIPTION;
		if(m_NonconsumablesSubstring != null && !m_NonconsumablesSubstring.isEmpty()
				&& productId.contains(m_NonconsumablesSubstring))
			return IapClient.PriceType.IN_APP_NONCONSUMABLE;
		return IapClient.PriceType.IN_APP_CONSUMABLE;
	}

	private PurchaseIntentReq createPurchaseIntentReq(String productId) {
		PurchaseIntentReq req = new PurchaseIntentReq();
		req.setProductId(productId);
		req.setPriceType(GetProductType(productId));
		return req;
	}

	/**
	 * Maps an IAP return code to text. Some codes use localized strings from the context, others
	 * use fixed English text, and 0 gives an empty string; any other code, e.g. 12345, yields
	 * "Unknown error: 12345".
	 */
	private String GetResultDesc(int code) {
		switch (code) {
			case 0:
				return "";
			case -1:
				return  m_Context.getString("purchase_error");
			case 60000:
				return m_Context.getString("purchase_canceled");
			case 60001:
				return m_Context.getString("purchase_error");
			case 60002:
				return "[DEV] IAP_NOT_ACTIVATED";
			case 60003:
			case 60006:
				return  m_Context.getString("purchase_invalid");
			case 60005:
				return m_Context.getString("service_offline");
			case 60007:
				return m_Context.getString("service_unavailable");
			case 60050:
			case 60054:
			case 60055:
				return m_Context.getString("purchase_denied");
			case 60051:
				return "Failure to purchase since item is already owned";
			case 60052:
				return "Failure to consume since item is not owned";
			case 60053:
				return "Failure to consume since item is consumed";
		}
		return "Unknown error: " + code;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
		final RequestImpl request = new RequestImpl(product.GetID());
		final int requestId = generateRequestId();
		m_Requests.put(requestId, request);
		StartPaymentActivity(requestId, product.GetID());
		return request;
	}

	/**
	 * If the status carries a resolution, this launches the payment screen under requestCode so
	 * the result lands in onActivityResult; otherwise it only logs and the request keeps its
	 * state.
	 */
	private void onPurchaseIntentResult(int requestCode, PurchaseIntentResult result) {
		if(result == null) {
			Log.e(TAG, "createPurchaseIntent: result is null");
			return;
		}
		Status status = result.getStatus();
		if (status == null) {
			Log.e(TAG, "createPurchaseIntent: status is null");
			return;
		}
		if (status.hasResolution()) {
			try {
				status.startResolutionForResult(m_Context.getNative().getActivity(), requestCode);
			} catch (IntentSender.SendIntentException exp) {
				Log.e(TAG, "startResolutionForResult exception: " + exp.getMessage());
			}
		} else {
			Log.e(TAG, "createPurchaseIntent: Intent is null");
		}
	}

	private void onPurchaseIntentFailure(int requestCode, Exception e) {
		Log.e(TAG, e.getMessage());
		// The payment screen never starts, so no activity result reports the request.
		final RequestImpl request = m_Requests.get(requestCode);
		// GetResultDesc turns an IapApiException's status code into text; other exceptions pass
		// their own message through.
		request.SetState(1, e instanceof IapApiException ? GetResultDesc(((IapApiException)e).getStatusCode()) : e.getMessage());
		m_Context.onRequestStateChanged(request);
		if(!(e instanceof IapApiException)) return;
		final int returnCode = ((IapApiException)e).getStatusCode();
		Log.e(TAG, "createPurchaseIntent returnCode: " + returnCode);
	}

	private void RequestProductDetails(String productID) {
		Task<ProductInfoResult> task = m_IapClient.obtainProductInfo(createProductInfoReq(productID));
		// Both callbacks capture productID so the outcome is filed under the ID GetProduct asked
		// for.
		task.addOnSuccessListener(result -> onProductInfoResult(productID, result)).addOnFailureListener(e -> onProductInfoFailure(productID, e));
	}

	/**
	 * Asks for a single product, using the price type GetProductType infers from the ID.
	 */
	private ProductInfoReq createProductInfoReq(String productId) {
		ArrayList<String> productIdList = new ArrayList<>();
		productIdList.add(productId);
		ProductInfoReq req = new ProductInfoReq();
		req.setPriceType(GetProductType(productId));
		req.setProductIds(productIdList);
		return req;
	}

	private void StartPaymentActivity(int requestId, String productId) {
		Task<PurchaseIntentResult> task = m_IapClient.createPurchaseIntent(createPurchaseIntentReq(productId));
		task.addOnSuccessListener(result -> onPurchaseIntentResult(requestId, result)).addOnFailureListener(e -> onPurchaseIntentFailure(requestId, e));
	}


	/**
	 * cont is null for the first page of each price type and the previous page's continuation
	 * token after that.
	 */
	private static OwnedPurchasesReq createOwnedPurchasesReq(String cont, int pricetype) {
		OwnedPurchasesReq req = new OwnedPurchasesReq();
		req.setPriceType(pricetype);
		req.setContinuationToken(cont);
		return req;
	}

	/**
	 * A receipt that can't be parsed is only logged, and the request comes back with no purchase
	 * token set.
	 */
	private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String receiptData) {
		ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
		try {
			req.setPurchaseToken(new InAppPurchaseData(receiptData).getPurchaseToken());
		}
		catch (Throwable t) {
			Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + t.getLocalizedMessage());
		}
		return req;
	}

	@Override
	public void FinishPurchase(KDNativeStore.Request request, boolean isConsumable) {
		final RequestImpl request_impl = (RequestImpl) request;
		final String data = request_impl.GetReceipt();
		if (isConsumable && data != null) {
			m_UnfinishedPurchases.edit().putBoolean(request_impl.GetReceipt(), true).commit();
			ConsumeProduct(request_impl);
		}
	}

	/**
	 * An empty list removes the entry, so the next GetProduct starts a new lookup; otherwise the
	 * first item is kept for GetProduct to wrap.
	 */
	private void onProductInfoResult(String productID, ProductInfoResult result) {
		if(result != null && !result.getProductInfoList().isEmpty()) {
			m_ProductRequests.put(productID, result.getProductInfoList().get(0));
		} else {
			m_ProductRequests.remove(productID);
		}
	}

	private void onProductInfoFailure(String productID, Exception e) {
		Log.e(TAG, "obtainProductInfo '" + productID + "' error: " + e.getMessage());
		// Removing the in-flight marker lets the next GetProduct retry, unless one of the codes
		// below also marks the product unavailable.
		m_ProductRequests.remove(productID);
		if(!(e instanceof IapApiException)) return;
		final int returnCode = ((IapApiException)e).getStatusCode();
		Log.e(TAG, "obtainProductInfo returnCode: " + returnCode);
		switch (returnCode) {
			case 60002:
			case 60003:
			case 60007:
			case 60054: {
				// A null entry makes GetProduct throw error 24 for this ID on every later call,
				// without another lookup.
				m_Products.put(productID, null);
				break;
			}
			default: {
				break;
			}
		}
	}

	@Override
	public KDNativeStore.Product GetProduct(String pid) {
		if (!m_Products.containsKey(pid)) {
			ProductInfo info = m_ProductRequests.get(pid);
			if (info == null) {
				if (!m_ProductRequests.containsKey(pid)) {
					m_ProductRequests.put(pid, null);
					RequestProductDetails(pid);
				}
			} else {
				m_ProductRequests.remove(pid);
				m_Products.put(pid, new ProductImpl(info));
			}
			throw new KDNativeError(5);
		}
		KDNativeStore.Product result = m_Products.get(pid);
		if (result == null) throw new KDNativeError(24);
		return result;
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		final int requestId = generateRequestId();
		RequestImpl request = new RequestImpl(null);
		m_Requests.put(requestId, request);
		QueryProducts(request);
		return request;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes outside the range generateRequestId produces belong to other listeners.
		if (requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST) return;
		final RequestImpl request = m_Requests.get(requestCode);
		if (request == null) return;
		try {
			if (resultCode == Activity.RESULT_OK) {
				PurchaseResultInfo purchaseResultInfo =
						m_IapClient.parsePurchaseResultInfoFromIntent(data);
				// Return code 0 stores the receipt and sets state 0, which lets GetReceipt return
				// it for FinishPurchase. 60000 gives state 3 with the canceled message, and any
				// other code gives state 1 with GetResultDesc's text.
				switch(purchaseResultInfo.getReturnCode()) {
					case 0: {
						request.SetData(purchaseResultInfo.getInAppPurchaseData());
						request.SetState(0, null);
						break;
					}
					case 60000: {
						request.SetState(3, m_Context.getString("purchase_canceled"));
						break;
					}
					default: {
						Log.e(TAG, "purchaseResultInfo error: " + purchaseResultInfo.getReturnCode());
						request.SetState(1, GetResultDesc(purchaseResultInfo.getReturnCode()));
						break;
					}
				}
			} else {
				// Any result code other than RESULT_OK is reported as a generic failure.
				request.SetState(1, "Unknown error");
			}
		} catch (Throwable t) {
			t.printStackTrace();
			request.SetState(1, t.getLocalizedMessage());
		}
		m_Context.onRequestStateChanged(request);
	}

	private void QueryProducts(RequestImpl request) {
		QueryProducts(request, IapClient.PriceType.IN_APP_CONSUMABLE, null);
	}

	/**
	 * Each page gets a listener carrying priceType, so the result handler knows which type to
	 * continue from.
	 */
	private void QueryProducts(RequestImpl request, int priceType, String cont) {
		Task<OwnedPurchasesResult> task = m_IapClient.obtainOwnedPurchases(createOwnedPurchasesReq(cont, priceType));
		task.addOnSuccessListener(new OwnedPurchasesSuccessListener(this, request, priceType)).addOnFailureListener(e -> onOwnedPurchasesFailure(request, e));
	}

	/**
	 * Each parsed receipt is reported as its own request in state 2, carrying that receipt's
	 * product ID. The restore request itself gets state 2 only after the last subscription page.
	 */
	void onOwnedPurchasesResult(RequestImpl request, int priceType, OwnedPurchasesResult result) {
		if(result == null) {
			Log.e(TAG, "obtainOwnedPurchases: result is null");
			request.SetState(1, "Unknown error");
			m_Context.onRequestStateChanged(request);
			return;
		}
		List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();
		if(inAppPurchaseDataList == null) {
			Log.e(TAG, "obtainOwnedPurchases: inAppPurchaseDataList is null");
			request.SetState(1, "Unknown error");
			m_Context.onRequestStateChanged(request);
			return;
		}
		for (final String data : inAppPurchaseDataList) {
			try {
				InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(data);
				final RequestImpl r = new RequestImpl(inAppPurchaseData.getProductId());
				r.SetData(data);
				r.SetState(2, null);
				m_Context.onRequestStateChanged(r);
			} catch (Throwable t) {
				Log.e(TAG, "obtainOwnedPurchases exception: " + t.getLocalizedMessage());
				request.SetState(1, "Unknown error");
				m_Context.onRequestStateChanged(request);
				return;
			}
		}
		if (result.getContinuationToken() != null && !result.getContinuationToken().isEmpty()) {
			// more data available, repeat QueryProducts
			QueryProducts(request, priceType, result.getContinuationToken());
		} else if(priceType != IapClient.PriceType.IN_APP_SUBSCRIPTION) {
			// Moves to the next price type with a null token. This relies on the consumable,
			// non-consumable and subscription constants being consecutive values, ending at
			// subscription.
			QueryProducts(request, priceType + 1, null);
		} else {
			request.SetState(2, null);
			m_Context.onRequestStateChanged(request);
			Log.i(TAG, "obtainOwnedPurchases: success");
		}
	}

	/**
	 * A failure on any page ends the restore with state 1 and a generic message.
	 */
	private void onOwnedPurchasesFailure(RequestImpl request, Exception e) {
		Log.e(TAG, "obtainOwnedPurchases fail: " + e.getLocalizedMessage());
		request.SetState(1, "Unknown error");
		m_Context.onRequestStateChanged(request);
	}

	@Override
	public void RequestReview() {
		// Reviews aren't offered by this store; callers always get error 31.
		throw new KDNativeError(31);
	}

	@Override
	public void Close() {
		// Nulling the client turns later consume attempts into no-ops; unregistering stops
		// activity results from reaching this store.
		m_IapClient = null;
		m_Context.getNative().onResultListeners.remove(this);
	}

	@Override
	public String GetAppLink() {
		// Builds the store link from m_StoreID, which is empty unless configured.
		return "https://appgallery.cloud.huawei.com/ag/n/app/C" + m_StoreID;
	}

	@Override
	public String GetTitle() {
		return "HUAWEI AppGallery";
	}

	/**
	 * Read-only wrapper over a fetched ProductInfo; it has no icon URL and a reward amount of 0.
	 */
	static class ProductImpl extends KDNativeStore.Product {
		final ProductInfo productInfo;

		ProductImpl(ProductInfo productInfo) {
			this.productInfo = productInfo;
		}

		@Override
		public String GetCurrencyCode() {
			return productInfo.getCurrency();
		}

		@Override
		public Object GetNativeObject() {
			return productInfo;
		}

		@Override
		public String GetID() {
			return productInfo.getProductId();
		}

		@Override
		public String GetIconURL() {
			return null;
		}

		@Override
		public String GetLocalizedDescription() {
			return productInfo.getProductDesc();
		}

		@Override
		public String GetLocalizedPrice() {
			return productInfo.getPrice();
		}

		@Override
		public String GetLocalizedTitle() {
			return productInfo.getProductName();
		}

		@Override
		public int GetRewardAmount() {
			return 0;
		}
	}

	/**
	 * Tracks one purchase, restored item or restore run: its state, receipt JSON, parsed receipt
	 * and error text.
	 */
	static class RequestImpl extends KDNativeStore.Request {
		/**
		 * -1 until a result arrives. This class's code sets 0 after a purchase or when a stored
		 * receipt is retried, 1 on failure, 2 for restored items and finished restores, and 3 on
		 * cancel.
		 */
		private int state = -1;
		final String productId;
		private String receiptData = null;
		private InAppPurchaseData purchaseData = null;
		private String localizedError = null;

		RequestImpl(String productId) {
			this.productId = productId;
		}

		final void SetState(int state, String localizedError) {
			this.state = state;
			this.localizedError = localizedError;
		}

		@Override
		public String GetReceipt() {
			// Receipts are exposed only in states 0 and 2, so a failed or canceled request returns
			// null.
			if (state != 0 && state != 2) return null;
			return receiptData;
		}

		/**
		 * The raw string is kept even when it can't be parsed; in that case purchaseData stays
		 * null and the state becomes 1.
		 */
		private void SetData(String data) {
			receiptData = data;
			try {
				purchaseData = new InAppPurchaseData(receiptData);
			} catch (Throwable t) {
				t.printStackTrace();
				SetState(1, "Unknown error");
			}
		}

		@Override
		public String GetLocalizedError() {
			return localizedError;
		}

		@Override
		public Object GetNativeObject() {
			return purchaseData;
		}

		@Override
		public String GetOrderID() {
			return purchaseData.getOrderID();
		}

		@Override
		public String GetProductID() {
			return productId;
		}

		@Override
		public int GetState() {
			return state;
		}
	}
}
