/*
 * Connects a ONEstore PurchaseClient to the KDNativeStore.Provider interface: it connects and
 * checks billing support on construction, then serves product lookups, purchases, consumption and
 * restores. Consume and purchase-query calls go through a FIFO queue, and each listener calls
 * OnDependentExecuteDone to start the next one. Product lookups run one id at a time through
 * m_ProductRequests and fill m_Products with a ProductImpl or a null marker. Purchases are keyed
 * by a cycling request code, and onActivityResult passes the activity result to handlePurchaseData
 * before reporting the request. Receipts being consumed are stored in SharedPreferences and
 * consumed again after the next successful billing check.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "DanglingJavadoc"})
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
	// Holds one purchase or restore. State starts at -1; this file sets 0 on purchase success, 1
	// on error, 2 for restored items and 3 on cancel. Every SetState call replaces localizedError,
	// so a later success clears an earlier error.
	static class RequestImpl extends KDNativeStore.Request {
		private int state = -1;
		private PurchaseData purchaseData = null;
		private String localizedError = null;
		/**
		 * Null for the aggregate request that RestorePurchases creates.
		 */
		final String productId;

		RequestImpl(final String productId) {
			this.productId = productId;
		}

		@Nullable
		@Override
		public String GetLocalizedError() {
			return localizedError;
		}

		@Nullable
		@Override
		public Object GetNativeObject() {
			return purchaseData;
		}

		@Nullable
		@Override
		public String GetOrderID() {
			// Stays null until SetPurchaseData has been called.
			return purchaseData == null ? null : purchaseData.getOrderId();
		}

		@Nullable
		@Override
		public String GetProductID() {
			return productId;
		}

		PurchaseData GetPurchaseData() {
			return purchaseData;
		}

		// only succeeded or restored purchases carry a receipt
		@Nullable
		@Override
		public String GetReceipt() {
			// The state is checked before the data, so a request that received data and was then
			// set to state 1 in onActivityResult returns no receipt.
			if ((state == 0 || state == 2) &&
					purchaseData != null)
				return purchaseData.getPurchaseData();
			return null;
		}

		@Override
		public int GetState() {
			return state;
		}

		void SetPurchaseData(final PurchaseData data) {
			purchaseData = data;
		}

		final void SetState(final int state, @Nullable final String err) {
			this.state = state;
			localizedError = err;
		}
	}

	// Wraps a ProductDetail and forwards its id, price and title. Fields that ProductDetail does
	// not supply return null or 0.
	static class ProductImpl extends KDNativeStore.Product {
		final ProductDetail detail;

		ProductImpl(@NonNull final ProductDetail detail) {
			this.detail = detail;
		}

		@NonNull
		@Override
		public String GetID() {
			return detail.getProductId();
		}

		@Nullable
		@Override
		public String GetLocalizedPrice() {
			return detail.getPrice();
		}

		@NonNull
		@Override
		public String GetLocalizedTitle() {
			return detail.getTitle();
		}

		@NonNull
		@Override
		public Object GetNativeObject() {
			return detail;
		}

		// unsupported field
		@Override public String GetCurrencyCode() { return null; }
		@Override public String GetIconURL() { return null; }
		@Override public String GetLocalizedDescription() { return null; }
		@Override public int GetRewardAmount() { return 0; }
	}

	private static final String StoreLogID = "KDStore[ONEstore]";

	// Passed to every PurchaseClient call in this file.
	private static final int API_VERSION = 5;
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	// Static, so it is shared by every KDStore instance. Starting at LAST makes the first
	// generated code wrap to FIRST.
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

	private static final int BILLING_STATE_NONE = 0;
	private static final int BILLING_STATE_AVAILABLE = 1;
	private static final int BILLING_STATE_UNAVAILABLE = 2;
	// Stays NONE until KDBillingSupportedListener gets a final answer. GetProduct and
	// RestorePurchases both branch on it.
	private int m_BillingStatus = BILLING_STATE_NONE;

	// A restore requested while billing status was still NONE. The billing check runs it or fails
	// it, then clears this field.
	private RequestImpl m_PendedRestore = null;
	// The head entry is the task currently running. It stays in the list until its listener calls
	// OnDependentExecuteDone.
	private final ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
	private boolean m_IsDependentQueueActive = false;

	// Product ids waiting for a lookup. The head entry is the one in flight.
	private final ArrayList<String> m_ProductRequests = new ArrayList<>();
	// A key mapped to null records a lookup that found nothing, and GetProduct turns it into error
	// 24. A missing key means the product has not been looked up yet.
	private final Map<String, ProductImpl> m_Products = new HashMap<>();
	// Maps an activity request code to the purchase it launched, so onActivityResult can find it.
	private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();
	// True while handlePurchaseData runs; onActivityResult then reports what the flow listener sets.
	private boolean m_HandlingPurchaseData = false;
	private final KDNativeStore.Context m_Context;
	// Used as a set: each key is a full receipt JSON string with the value true.
	private final SharedPreferences m_UnfinishedPurchases;
	private String m_PublicKey, m_AppID;
	private final PurchaseClient m_PurchaseClient;

	public KDStore(final KDNativeStore.Context context) {
		m_Context = context;
		m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(
				getClass().getName() + ".unfinished", Context.MODE_PRIVATE);

		final JSONObject config = context.getConfig();
		// Without a config, m_PublicKey and m_AppID stay null, and the client is built with a null
		// key.
		if (config != null) {
			m_PublicKey = config.optString("RSA_KEY");
			m_AppID = config.optString("PID");
		} else
			Log.e(StoreLogID, "No config for ONEstore service");

		m_PurchaseClient = new PurchaseClient(context.getNative().getActivity(), m_PublicKey);
		// Registers for activity results before connect, so purchase results always reach
		// onActivityResult. A successful connect starts the billing check.
		context.getNative().onResultListeners.add(this);
		m_PurchaseClient.connect(new KDServiceConnectionListener(this));
	}

	// Rebuilds PurchaseData from stored receipt JSON. The opt* getters turn missing fields into
	// empty strings or 0, and the signature is empty. Returns null if the string is not valid
	// JSON.
	private static PurchaseData CreatePurchaseDataFromReceipt(
			@NonNull final String receipt) {
		try {
			final JSONObject jo = new JSONObject(receipt);
			return PurchaseData.builder()
					.orderId(jo.optString("orderId"))
					.packageName(jo.optString("packageName"))
					.productId(jo.optString("productId"))
					.purchaseTime(jo.optLong("purchaseTime"))
					.purchaseState(jo.optInt("purchaseState"))
					.recurringState(jo.optInt("recurringState"))
					.purchaseId(jo.optString("purchaseId"))
					.developerPayload(jo.optString("developerPayload"))
					.signature("")
					.purchaseData(receipt)
					.build();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	// runs queued billing calls one after another
	private void DependentExecute(@NonNull final Runnable code) {
		// The task is always appended, but it only runs now if the queue was idle. Example: while
		// consume A is running, a restore query B waits until A's listener calls
		// OnDependentExecuteDone.
		m_DependentQueue.add(code);
		if (m_IsDependentQueueActive)
			return;
		m_IsDependentQueueActive = true;
		code.run();
	}

	// Only these two results get localized text from the context. Every other result uses
	// IapResult.toString().
	private String GetErrorDescription(@NonNull final IapResult result) {
		if (result == IapResult.RESULT_SERVICE_UNAVAILABLE)
			return m_Context.getString("service_offline");
		if (result == IapResult.RESULT_BILLING_UNAVAILABLE)
			return m_Context.getString("service_unavailable");
		return result.toString();
	}

	// Must be called exactly once for each started task. A missing call stalls the queue, and an
	// extra call removes a task that is waiting.
	private void OnDependentExecuteDone() {
		m_DependentQueue.remove(0);
		if (m_DependentQueue.isEmpty())
			m_IsDependentQueueActive = false;
		else
			m_DependentQueue.get(0).run();
	}

	private static int generateRequestId() {
		// Example: from 3332 the increment gives 3333, which is at LAST and wraps to 2222. Codes
		// therefore run from 2222 to 3332.
		++m_RequestSerialNo;
		if (m_RequestSerialNo >= ACTIVITY_REQUEST_CODE_LAST)
			m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
		return m_RequestSerialNo;
	}

	// Receives the result of isBillingSupportedAsync, which KDServiceConnectionListener starts
	// after connecting.
	private static class KDBillingSupportedListener implements PurchaseClient.BillingSupportedListener {
		private final KDStore store;

		KDBillingSupportedListener(final KDStore store) {
			this.store = store;
		}

		/**
		 * Marks billing unavailable and fails any pending restore with state 1 and the given
		 * reason.
		 */
		private void OnBillingUnavailable(@NonNull final String reason) {
			store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
			if (store.m_PendedRestore == null)
				return;
			store.m_PendedRestore.SetState(1, reason);
			store.m_Context.onRequestStateChanged(store.m_PendedRestore);
			store.m_PendedRestore = null;
		}

		@Override
		public void onError(@NonNull final IapResult result) {
			Log.e(StoreLogID, "BillingSupportedListener - OnError: " + result.toString());
			// A temporary outage is retried after one second with this same listener, and the
			// status stays NONE in the meantime. new Handler() posts to the calling thread's
			// Looper.
			if (result == IapResult.RESULT_SERVICE_UNAVAILABLE) {
				new Handler().postDelayed(() -> store.m_PurchaseClient.isBillingSupportedAsync(
						API_VERSION, this), 1000);
				return;
			}
			OnBillingUnavailable(store.GetErrorDescription(result));
		}

		@Override
		public void onErrorNeedUpdateException() {
			OnBillingUnavailable("Need update or install ONEstore service");
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}

		@Override
		public void onErrorRemoteException() {
			OnBillingUnavailable(store.m_Context.getString("service_unavailable"));
			Log.e(StoreLogID, "BillingSupportedListener RemoteException");
		}

		@Override
		public void onErrorSecurityException() {
			OnBillingUnavailable("Fatal error");
			Log.e(StoreLogID, "BillingSupportedListener SecurityException");
		}

		@Override
		public void onSuccess() {
			store.m_BillingStatus = BILLING_STATE_AVAILABLE;
			// Iterates over a snapshot of the stored receipts. Receipts that fail to parse are
			// skipped and stay stored.
			final ArrayList<String> receipts = new ArrayList<>(
					store.m_UnfinishedPurchases.getAll().keySet());
			for (final String receipt: receipts) {
				final PurchaseData data = CreatePurchaseDataFromReceipt(receipt);
				if (data != null)
					store.DependentExecute(() -> store.m_PurchaseClient.consumeAsync(API_VERSION,
							data, new KDConsumeListener(receipt, store)));
			}
			// The pending restore is queued after the consumes above, so it runs once they finish.
			if (store.m_PendedRestore == null)
				return;
			final RequestImpl request = store.m_PendedRestore;
			store.DependentExecute(() -> store.m_PurchaseClient.queryPurchasesAsync(
					API_VERSION, IapEnum.ProductType.IN_APP.getType(),
					new KDQueryPurchaseListener(request, store)));
			store.m_PendedRestore = null;
		}
	}

	// Removes the receipt from storage on success, ITEM_NOT_OWNED or a security exception. On
	// other errors it stays stored and is consumed again after the next successful billing check.
	private static class KDConsumeListener implements PurchaseClient.ConsumeListener {
		private final String receipt;
		private final KDStore store;

		KDConsumeListener(final String receipt, final KDStore store) {
			this.receipt = receipt;
			this.store = store;
		}

		@Override
		public void onError(@NonNull final IapResult result) {
			Log.e(StoreLogID, "ConsumeListener onError, " + result.toString());
			// The queue advances first. A retry is queued again after one second through
			// DependentExecute, so it goes behind any tasks already waiting.
			store.OnDependentExecuteDone();
			if (result == IapResult.RESULT_ITEM_NOT_OWNED)
				store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			else if (result == IapResult.RESULT_SERVICE_UNAVAILABLE) {
				final PurchaseData data = CreatePurchaseDataFromReceipt(receipt);
				if (data == null)
					return;
				new Handler().postDelayed(() -> store.DependentExecute(
						() -> store.m_PurchaseClient.consumeAsync(API_VERSION, data, this)), 1000);
			}
		}

		@Override
		public void onErrorNeedUpdateException() {
			store.OnDependentExecuteDone();
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}

		@Override
		public void onErrorRemoteException() {
			Log.e(StoreLogID, "ConsumeListener RemoteException");
			store.OnDependentExecuteDone();
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(StoreLogID, "ConsumeListener SecurityException");
			store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			store.OnDependentExecuteDone();
		}

		@Override
		public void onSuccess(@NonNull final PurchaseData data) {
			store.m_UnfinishedPurchases.edit().remove(receipt).commit();
			store.OnDependentExecuteDone();
		}
	}

	// Sets state on the purchase request. onSuccess never reports; onActivityResult does the
	// reporting.
	private static class KDPurchaseFlowListener implements PurchaseClient.PurchaseFlowListener {
		private final RequestImpl request;
		private final KDStore store;

		KDPurchaseFlowListener(final RequestImpl request, final KDStore store) {
			this.request = request;
			this.store = store;
		}

		// An error before the purchase screen starts has no activity result to report it.
		private void ReportLaunchError() {
			// While the flag is false, the error came straight from launchPurchaseFlowAsync, so it
			// is reported here. Otherwise onActivityResult reports it once handlePurchaseData
			// returns.
			if (!store.m_HandlingPurchaseData)
				store.m_Context.onRequestStateChanged(request);
		}

		@Override
		public void onError(@NonNull final IapResult result) {
			if (result == IapResult.RESULT_USER_CANCELED)
				request.SetState(3,
						store.m_Context.getString("purchase_canceled"));
			else
				request.SetState(1, store.GetErrorDescription(result));
			ReportLaunchError();
		}

		@Override
		public void onErrorNeedUpdateException() {
			request.SetState(1, "Need update or install ONEstore service");
			ReportLaunchError();
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}

		@Override
		public void onErrorRemoteException() {
			request.SetState(1,
					store.m_Context.getString("service_unavailable"));
			ReportLaunchError();
		}

		@Override
		public void onErrorSecurityException() {
			request.SetState(1, "Fatal error");
			ReportLaunchError();
		}

		/**
		 * Within handlePurchaseData these callbacks only set the state. onActivityResult reports
		 * the request after handlePurchaseData returns.
		 */
		@Override
		public void onSuccess(@NonNull final PurchaseData data) {
			request.SetPurchaseData(data);
			request.SetState(0, null);
		}
	}

	// One listener object serves the whole chain, and productId is updated for each step. Every
	// outcome removes the current id, then queries the new head of m_ProductRequests, if any.
	private static class KDQueryProductsListener implements PurchaseClient.QueryProductsListener {
		private String productId;
		private final KDStore store;

		KDQueryProductsListener(final String productId, final KDStore store) {
			this.productId = productId;
			this.store = store;
		}

		private void TryRequestNextProduct() {
			if (store.m_ProductRequests.isEmpty())
				return;
			productId = store.m_ProductRequests.get(0);
			final ArrayList<String> ids = new ArrayList<>();
			ids.add(productId);
			store.m_PurchaseClient.queryProductsAsync(API_VERSION, ids,
					IapEnum.ProductType.ALL.getType(), this);
		}

		@Override
		public void onError(@NonNull final IapResult result) {
			Log.e(StoreLogID, "QueryProductsListener " + productId+ " onError: " + result.toString());
			store.m_ProductRequests.remove(productId);
			// Only ITEM_UNAVAILABLE caches a null marker. With other errors no entry is added, so
			// a later GetProduct starts a new lookup.
			if (result == IapResult.RESULT_ITEM_UNAVAILABLE)
				store.m_Products.put(productId, null);
			TryRequestNextProduct();
		}

		@Override
		public void onErrorNeedUpdateException() {
			store.m_ProductRequests.remove(productId);
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
			TryRequestNextProduct();
		}

		@Override
		public void onErrorRemoteException() {
			store.m_ProductRequests.remove(productId);
			store.m_Products.put(productId, null);
			TryRequestNextProduct();
		}

		@Override
		public void onErrorSecurityException() {
			Log.e(StoreLogID, "QueryProductsListener SecurityException");
			store.m_ProductRequests.remove(productId);
			store.m_Products.put(productId, null);
			TryRequestNextProduct();
		}

		@Override
		public void onSuccess(@NonNull final List<ProductDetail> products) {
			store.m_ProductRequests.remove(productId);
			// An empty result caches null for the requested id. Any returned details are stored
			// under their own product ids.
			if (products.size() == 0)
				store.m_Products.put(productId, null);
			for (final ProductDetail detail: products)
				store.m_Products.put(detail.getProductId(), new ProductImpl(detail));
			TryRequestNextProduct();
		}
	}

	// Runs two passes, in-app items and then auto-renewing items. Each purchase found is reported
	// as a new RequestImpl in state 2, and the original request is reported only after the second
	// pass. A failure in either pass reports the original request in state 1.
	private static class KDQueryPurchaseListener implements PurchaseClient.QueryPurchaseListener {
		private boolean retried = false;
		private final RequestImpl request;
		private final KDStore store;

		KDQueryPurchaseListener(final RequestImpl orig, final KDStore store) {
			this.request = orig;
			this.store = store;
		}

		private void OnFail(@NonNull final String localizedError) {
			request.SetState(1, localizedError);
			store.m_Context.onRequestStateChanged(request);
			store.OnDependentExecuteDone();
		}

		@Override
		public void onError(@NonNull final IapResult result) {
			Log.e(StoreLogID, "QueryPurchaseListener onError, " + result.toString());
			OnFail(store.GetErrorDescription(result));
		}

		@Override
		public void onErrorNeedUpdateException() {
			OnFail(store.m_Context.getString("service_unavailable"));
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}

		@Override
		public void onErrorRemoteException() {
			OnFail(store.m_Context.getString("service_unavailable"));
		}

		@Override
		public void onErrorSecurityException() {
			OnFail("Fatal error");
		}

		@Override
		public void onSuccess(@NonNull final List<PurchaseData> list,
							  @Nullable final String continuationKey) {
			for (final PurchaseData data: list) {
				final RequestImpl request = new RequestImpl(data.getProductId());
				request.SetPurchaseData(data);
				request.SetState(2, null);
				store.m_Context.onRequestStateChanged(request);
			}
			if (retried) {
				request.SetState(2, null);
				store.m_Context.onRequestStateChanged(request);
				store.OnDependentExecuteDone();
				return;
			}
			// after in-app items, query auto-renewing items once more
			retried = true;
			// The AUTO query is added while the in-app query still holds the head, so
			// OnDependentExecuteDone removes the finished query. The AUTO query then runs behind
			// any tasks already waiting.
			store.DependentExecute(() -> store.m_PurchaseClient.queryPurchasesAsync(
					API_VERSION, IapEnum.ProductType.AUTO.getType(), this));
			store.OnDependentExecuteDone();
		}
	}

	// Starts the billing check once the service connects. A disconnect is ignored.
	private static class KDServiceConnectionListener implements PurchaseClient.ServiceConnectionListener {
		KDStore store;

		KDServiceConnectionListener(final KDStore store) {
			this.store = store;
		}

		@Override public void onDisconnected() { }
		@Override public void onConnected() {
			store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION,
					new KDBillingSupportedListener(store));
		}

		@Override
		public void onErrorNeedUpdateException() {
			PurchaseClient.launchUpdateOrInstallFlow(store.m_Context.getNative().getActivity());
		}
	}

	@Override
	public void AskReview() {
		// Review prompts are not offered, so this always throws error 31.
		throw new KDNativeError(31);
	}

	@NonNull
	@Override
	public KDNativeStore.Request BeginPurchase(@NonNull final KDNativeStore.Product product) {
		// Returns at once in state -1. The outcome reaches the caller later through
		// onRequestStateChanged, either from KDPurchaseFlowListener or from onActivityResult.
		final int id = generateRequestId();
		final RequestImpl request = new RequestImpl(product.GetID());
		m_Requests.put(id, request);
		m_PurchaseClient.launchPurchaseFlowAsync(API_VERSION, m_Context.getNative().getActivity(),
				id, product.GetID(), "", IapEnum.ProductType.ALL.getType(), "", "",
				false, new KDPurchaseFlowListener(request, this));
		return request;
	}

	@Override
	public void Close() {
		m_PurchaseClient.terminate();
		m_Context.getNative().onResultListeners.remove(this);
	}

	@Override
	public void FinishPurchaseAsync(@NonNull final KDNativeStore.Request request,
									final boolean isConsumable,
									@NonNull final Consumer<Integer> responseHandler) {
		// Only success or restored states yield a receipt. Anything else is answered with 17 and
		// is not consumed.
		final String receipt = request.GetReceipt();
		if (receipt == null) {
			responseHandler.accept(17);
			return;
		}
		// The receipt is stored before the consume, so an interrupted consume is retried after the
		// next successful billing check. The handler gets 0 as soon as the consume is queued, not
		// when it completes.
		m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();
		DependentExecute(() -> m_PurchaseClient.consumeAsync(API_VERSION,
				((KDStore.RequestImpl)request).GetPurchaseData(), new KDConsumeListener(receipt, this)));
		responseHandler.accept(0);
	}

	@NonNull
	@Override
	public String GetAppLink() {
		return "http://onesto.re/" + m_AppID;
	}

	@NonNull
	@Override
	public KDNativeStore.Product GetProduct(@NonNull final String productID) {
		// Lookups are asynchronous. Example: GetProduct("a") with billing available and no lookups
		// pending adds "a", starts a query and throws 5. Once the query succeeds, the next call
		// returns the ProductImpl, or throws 24 if null was cached.
		if (!m_Products.containsKey(productID)) {
			if (m_BillingStatus == BILLING_STATE_NONE)
				throw new KDNativeError(5);
			if (m_BillingStatus == BILLING_STATE_UNAVAILABLE)
				throw new KDNativeError(27);
			if (!m_ProductRequests.contains(productID)) {
				m_ProductRequests.add(productID);
				// A query starts only when this id is the sole entry. Otherwise
				// KDQueryProductsListener reaches it after the earlier ids finish.
				if (m_ProductRequests.size() == 1)
					m_PurchaseClient.queryProductsAsync(API_VERSION,
							(ArrayList<String>)m_ProductRequests.clone(),
							IapEnum.ProductType.ALL.getType(),
							new KDQueryProductsListener(productID, this));
			}
			throw new KDNativeError(5);
		}
		final KDNativeStore.Product product = m_Products.get(productID);
		if (product == null)
			throw new KDNativeError(24);
		return product;
	}

	@NonNull
	@Override
	public String GetTitle() {
		return "ONE Store";
	}

	@NonNull
	@Override
	public KDNativeStore.Request RestorePurchases() {
		// Returns at once. When billing is unavailable the query is still queued, and its error
		// arrives through KDQueryPurchaseListener.
		final RequestImpl request = new RequestImpl(null);
		if (m_BillingStatus == BILLING_STATE_NONE) {
			m_PendedRestore = request;
			return request;
		}
		DependentExecute(() -> m_PurchaseClient.queryPurchasesAsync(API_VERSION,
				IapEnum.ProductType.IN_APP.getType(),
				new KDQueryPurchaseListener(request, this)));
		return request;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Matches the range generateRequestId produces, so other activities' results are ignored.
		if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST) {
			final RequestImpl request = m_Requests.get(requestCode);
			try {
				if (resultCode == Activity.RESULT_OK) {
					// While the flag is set, the flow listener only sets state, and the request is
					// reported once below. A result code other than RESULT_OK is treated as a
					// cancel with state 3.
					m_HandlingPurchaseData = true;
					m_PurchaseClient.handlePurchaseData(data);
				} else
					request.SetState(3,
							m_Context.getString("purchase_canceled"));
			} catch (Throwable e) {
				e.printStackTrace();
				// Any exception overrides the state the flow listener may already have set.
				request.SetState(1,
						e.getLocalizedMessage());
			}
			// Cleared on every path, so later launch errors are reported directly by
			// ReportLaunchError again.
			m_HandlingPurchaseData = false;
			m_Context.onRequestStateChanged(request);
		}
	}
}
