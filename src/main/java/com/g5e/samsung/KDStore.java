/*
 * Implements the native store provider on top of the bound in-app purchase service of an installed
 * store app. The constructor checks that app's version and signature, binds its service, and
 * re-queues consumption of purchases saved as unfinished. A purchase starts a payment activity
 * whose result comes back through onActivityResult and is matched to a RequestImpl by request
 * code. Product lookups, consumption and restore run on a one-thread work queue and report back
 * through shared maps and m_Context.onRequestStateChanged. GetProduct is polled: it starts a
 * background fetch and throws until the fetched bundle has been parsed. Consumable purchases are
 * kept in private preferences until the service confirms consumption, so they survive a restart.
 */
package com.g5e.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.samsung.android.iap.IAPConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registered as a result listener in the constructor so payment activity results reach
 * onActivityResult; Close removes that listener and unbinds the service.
 */
public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
    private static final String StoreLogID = "KDStore[Samsung]";

    private static final String IAP_PACKAGE_NAME = "com.samsung.android.iap";
    private static final String IAP_SERVICE_NAME = "com.samsung.android.iap.service.IAPService";
    private static final String GALAXY_PACKAGE_NAME = "com.sec.android.app.samsungapps";
    /**
     * Minimum versionCode of the store package that IsStoreInstalled accepts; a lower version
     * makes the constructor throw.
     */
    private static final int APPS_PACKAGE_VERSION = 422005000;
    /**
     * Compared by IsStoreValid with hashCode() of the store package's first signing signature.
     */
    private static final int APPS_SIGNATURE_HASHCODE = 2040106259;

    /**
     * Keys read from purchase and product JSON returned by the service: the product ID, the order
     * ID used by GetOrderID, and the receipt ID passed to consumePurchasedItems.
     */
    private static final String JSON_FIELD_PRODUCT_ID = "mItemId";
    private static final String JSON_FIELD_TRANSACTION_ID = "mPaymentId";
    private static final String JSON_FIELD_RECEIPT_ID = "mPurchaseId";

    private static final int IAP_MODE_PRODUCTION = 0;
    private static final int IAP_MODE_TEST = 1;
    private static final int IAP_MODE_TEST_FAILURE = -1;

    /**
     * Passed as the operation mode to every service call and to the payment activity.
     */
    private static final int IAP_MODE = IAP_MODE_PRODUCTION;

    private static final int IAP_ERROR_NONE = 0;
    private static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;
    private static final int IAP_ERROR_COMMON = -1002;
    private static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    private static final int IAP_ERROR_WHILE_RUNNING = -1004;
    private static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;
    private static final int IAP_ERROR_CONFIRM_INBOX = -1006;
    private static final int IAP_ERROR_ITEM_GROUP_DOES_NOT_EXIST = -1007;
    private static final int IAP_ERROR_NETWORK_NOT_AVAILABLE = -1008;
    private static final int IAP_ERROR_IOEXCEPTION_ERROR = -1009;
    private static final int IAP_ERROR_SOCKET_TIMEOUT = -1010;
    private static final int IAP_ERROR_CONNECT_TIMEOUT = -1011;
    private static final int IAP_ERROR_NOT_EXIST_LOCAL_PRICE = -1012;
    private static final int IAP_ERROR_NOT_AVAILABLE_SHOP = -1013;
    private static final int IAP_ERROR_NEED_SA_LOGIN = -1014;

    /**
     * Handled in GetErrorByCode alongside the negative service errors, where it maps to the
     * purchase_canceled string.
     */
    private static final int IAP_PAYMENT_IS_CANCELED = 1;

    private static final int IAP_RESPONSE_RESULT_OK = 0;
    private static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

    /**
     * Request codes from generateRequestId stay in the half-open window from
     * ACTIVITY_REQUEST_CODE_FIRST up to but not including ACTIVITY_REQUEST_CODE_LAST, which is the
     * same window onActivityResult accepts.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;

    /**
     * Static, so all instances share one sequence; because it starts at the last value, the first
     * call wraps to 2222.
     */
    private static int m_RequestSerialNo = 3333;

    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;

    private final KDNativeStore.Context m_Context;
    /**
     * Keys are purchase JSON strings, each stored with the value true, for consumable purchases
     * whose consumption is not yet confirmed. A key is removed once consumePurchasedItems succeeds
     * or when it cannot be parsed at startup.
     */
    private final SharedPreferences m_UnfinishedPurchases;

    private IAPConnector m_IapConnector = null;
    private ServiceConnection m_ServiceConn = null;
    /**
     * Core size 0, at most one thread and an unbounded queue: tasks run one at a time in
     * submission order, and the idle thread exits after one second. A consume or restore task that
     * keeps looping holds up every later task, including product detail fetches.
     */
    private final ExecutorService m_WorkQueue = new ThreadPoolExecutor(
            0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Set and cleared only from the ServiceConnection callbacks; GetProduct and the consume loop
     * check it before using m_IapConnector.
     */
    private boolean m_IsServiceBinded = false;

    /**
     * Per product ID: an absent key means no fetch yet, a null value means a fetch is in flight,
     * and a Bundle is a fetched result waiting for GetProduct to parse it. The work queue thread
     * writes it and GetProduct reads it.
     */
    private final Map<String, Bundle> m_ProductRequests = new HashMap<>();
    /**
     * Parsed products by ID; a null value marks a product whose details failed to parse, and
     * GetProduct reports that as error 24.
     */
    private final Map<String, ProductImpl> m_Products = new HashMap<>();
    /**
     * Maps activity request codes to the requests awaiting onActivityResult; restore requests are
     * registered here as well.
     */
    private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();

    /**
     * Example: serial 3333 gives 3334, which is at least 3333 and so wraps to 2222. The next calls
     * give 2223, 2224 and so on up to 3332, after which 3333 wraps again to 2222.
     */
    private static int generateRequestId() {
        int requestId = m_RequestSerialNo + 1;
        if (requestId >= ACTIVITY_REQUEST_CODE_LAST) {
            requestId = ACTIVITY_REQUEST_CODE_FIRST;
        }
        m_RequestSerialNo = requestId;
        return m_RequestSerialNo;
    }

    /**
     * True only if the store package is installed at or above the minimum version and its
     * signature check passes; this method logs the two installed outcomes.
     */
    private boolean CheckGalaxyAppsPackage() {
        if (IsStoreInstalled()) {
            if (IsStoreValid()) {
                Log.i(StoreLogID, "StoreValid");
                return true;
            }
            else {
                Log.i(StoreLogID, "Store security error");
            }
        }
        return false;
    }

    public KDStore(KDNativeStore.Context context) {
        m_Context = context;

        // The store check runs before any listener is registered or service bound, so a failed
        // check leaves neither behind.
        if (!CheckGalaxyAppsPackage()) {
            throw new KDNativeError(27);
        }

        // The file name is derived from the class name, which keeps it apart from the activity's
        // other preferences.
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
        m_Context.getNative().onResultListeners.add(this);
        m_ServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the binder into the IAP interface; only a non-null result
                // counts as bound.
                m_IapConnector = IAPConnector.Stub.asInterface(service);
                if (m_IapConnector != null) {
                    Log.i(StoreLogID, "IAP Service connected success");
                    m_IsServiceBinded = true;
                } else {
                    Log.i(StoreLogID, "IAP Service connection failed");
                    m_IsServiceBinded = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(StoreLogID, "IAP Service Disconnected...");
                // Clearing the flag makes consume loops spin and GetProduct throw error 5 until
                // onServiceConnected runs again.
                m_IsServiceBinded = false;
                m_IapConnector = null;
                m_ServiceConn = null;
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(GALAXY_PACKAGE_NAME, IAP_SERVICE_NAME));
        // Binding is asynchronous: m_IapConnector stays null until onServiceConnected runs, which
        // is why the queued tasks wait on the bound flag or connector.
        m_Context.getNative().getActivity().bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);

        // Each stored key is a full purchase JSON. It is rebuilt into a request in state 0, its
        // consumption is queued, and the game is notified as if the purchase had just completed.
        final Map<String, ?> unfinishedPurchases = m_UnfinishedPurchases.getAll();
        for(String unfinishedPurchaseJson : unfinishedPurchases.keySet()) {
            try {
                final JSONObject unfinishedPurchaseData = new JSONObject(unfinishedPurchaseJson);
                final String unfinishedProductId = unfinishedPurchaseData.getString(JSON_FIELD_PRODUCT_ID);
                final RequestImpl unfinishedPurchase = new RequestImpl(unfinishedProductId);
                unfinishedPurchase.SetData(unfinishedPurchaseJson);
                unfinishedPurchase.SetState(0, null);
                ConsumeProductAsync(unfinishedPurchase);
                m_Context.onRequestStateChanged(unfinishedPurchase);
            }
            catch(Throwable e) {
                e.printStackTrace();
                m_UnfinishedPurchases.edit().remove(unfinishedPurchaseJson).commit();
            }
        }
    }

    private void ConsumeProductAsync(RequestImpl request) {
        // Both values are read now, on the caller's thread. requestData must equal the preferences
        // key written by FinishPurchase or the constructor, or the removal below would not match
        // it.
        final String requestData = request.GetNativeObject().toString();
        final String receiptId = request.GetPurchaseID();

        m_WorkQueue.execute(() -> {
            // Retries until the service confirms. While unbound it yields in a busy loop, on a
            // non-zero STATUS_CODE it waits one second, and on an exception it prints the error
            // and tries again at once. Only success or a shut-down queue ends it.
            while(! m_WorkQueue.isShutdown()) {
                if (!m_IsServiceBinded) {
                    Thread.yield();
                    continue;
                }

                try {
                    final Bundle resultBundle = m_IapConnector.consumePurchasedItems(m_Context.getNative().getActivity().getPackageName(), receiptId, IAP_MODE);
                    final int statusCode = resultBundle.getInt("STATUS_CODE");
                    switch (statusCode) {
                        case IAP_ERROR_NONE: {
                            // Removing the key stops this purchase from being consumed again at
                            // the next start.
                            m_UnfinishedPurchases.edit().remove(requestData).commit();
                            return;
                        }
                        default: {
                            Thread.sleep(1000);
                        }
                    }
                }
                catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean IsStoreInstalled() {
        final PackageManager pm = m_Context.getNative().getActivity().getPackageManager();
        try {
            // Any versionCode at or above APPS_PACKAGE_VERSION passes; a missing package throws
            // NameNotFoundException, and the method then returns false.
            return pm.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_META_DATA).versionCode >= APPS_PACKAGE_VERSION;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean IsStoreValid() {
        boolean valid = false;

        try {
            final PackageManager pm = m_Context.getNative().getActivity().getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(GALAXY_PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            // Only the first signature is compared; any exception, such as a missing package or an
            // empty signature array, leaves valid false.
            valid = (pi.signatures[0].hashCode() == APPS_SIGNATURE_HASHCODE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Opens the store's payment method list activity for one item; the outcome comes back through
     * onActivityResult under the same requestCode.
     */
    private void StartPaymentActivity(int requestCode, String productId, int mode) {

        try {
            final Bundle bundle = new Bundle();
            bundle.putString("THIRD_PARTY_NAME", m_Context.getNative().getActivity().getPackageName());
            bundle.putString("ITEM_ID", productId);
            bundle.putInt("OPERATION_MODE", mode);

            final ComponentName componentName = new ComponentName(GALAXY_PACKAGE_NAME, "com.samsung.android.iap.activity.PaymentMethodListActivity");

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(componentName);
            intent.putExtras(bundle);

            // When the component does not resolve, no activity starts, so onActivityResult is not
            // called for this requestCode.
            ComponentName cn = intent.resolveActivity(m_Context.getNative().getActivity().getPackageManager());
            if (cn != null) {
                m_Context.getNative().getActivity().startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps service status codes, plus IAP_PAYMENT_IS_CANCELED, to a message. Most messages come
     * from m_Context.getString by key and two are fixed English text. Any other code gives null,
     * so callers fall back to the bundle's ERROR_STRING.
     */
    private String GetErrorByCode(int statusCode) {
        switch (statusCode) {
            case IAP_ERROR_NETWORK_NOT_AVAILABLE:
                return m_Context.getString("service_offline");
            case IAP_ERROR_NOT_AVAILABLE_SHOP:
                return m_Context.getString("purchase_denied");
            case IAP_ERROR_ALREADY_PURCHASED:
                return "Failure to purchase since item is already owned";
            case IAP_ERROR_WHILE_RUNNING:
                return "Invalid arguments provided to the API";
            case IAP_ERROR_SOCKET_TIMEOUT:
                return m_Context.getString("service_unavailable");
            case IAP_ERROR_CONNECT_TIMEOUT:
                return m_Context.getString("service_unavailable");
            case IAP_PAYMENT_IS_CANCELED:
                return m_Context.getString("purchase_canceled");
        }

        return null;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        RequestImpl request = new RequestImpl(product.GetID());
        final int requestId = generateRequestId();
        m_Requests.put(requestId, request);
        StartPaymentActivity(requestId, product.GetID(), IAP_MODE);

        return request;
    }

    @Override
    public void Close() {
        m_Context.getNative().onResultListeners.remove(this);
        m_Context.getNative().getActivity().unbindService(m_ServiceConn);
    }

    @Override
    public void FinishPurchase(KDNativeStore.Request request, boolean isConsumable) {
        final RequestImpl requestImpl = (RequestImpl) request;
        final String receipt = requestImpl.GetReceipt();
        if (isConsumable && (receipt != null)) {
            m_UnfinishedPurchases.edit().putBoolean(requestImpl.GetNativeObject().toString(), true).commit();
            ConsumeProductAsync(requestImpl);
        }
    }

    @Override
    public String GetAppLink() {
        // Builds the store page link from the app's own package name.
        return "http://apps.samsung.com/appquery/appDetail.as?appId=" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public KDNativeStore.Product GetProduct(String productId) {
        if (!m_IsServiceBinded) {
            throw new KDNativeError(5);
        }
        if (m_Products.containsKey(productId)) {
            final KDNativeStore.Product product = m_Products.get(productId);
            if (product == null) {
                throw new KDNativeError(24);
            }
            return product;
        }

        Bundle bundle = m_ProductRequests.get(productId);
        if (bundle != null) {
            m_ProductRequests.remove(productId);

            final int statusCode = bundle.getInt("STATUS_CODE");
            switch (statusCode) {
                case IAP_ERROR_NONE: {
                    try {
                        final ArrayList<String> resultList = bundle.getStringArrayList("RESULT_LIST");
                        // Each entry is stored under the requested ID, so when several come back
                        // the last one wins. A parse failure, including a missing list, records
                        // null, and later calls report that as error 24.
                        for(String productAsString : resultList) {
                            m_Products.put(productId, new ProductImpl(new JSONObject(productAsString)));
                        }
                    }
                    catch(Throwable e) {
                        e.printStackTrace();
                        m_Products.put(productId, null);
                    }
                    break;
                }

                case IAP_ERROR_PRODUCT_DOES_NOT_EXIST: {
                    throw new KDNativeError(24);
                }

                case IAP_ERROR_NETWORK_NOT_AVAILABLE: {
                    throw new KDNativeError(28);
                }

                case IAP_ERROR_SOCKET_TIMEOUT:
                case IAP_ERROR_CONNECT_TIMEOUT: {
                    throw new KDNativeError(36);
                }

                case IAP_ERROR_NOT_AVAILABLE_SHOP: {
                    throw new KDNativeError(27);
                }

                // Unlisted codes are only logged; the bundle is already removed, so the next call
                // starts a new fetch.
                default: {
                    Log.i(StoreLogID, "Error in bundle: " + statusCode);
                }
            }
        }
        else if (! m_ProductRequests.containsKey(productId)) {
            m_ProductRequests.put(productId, null);
            RequestProductDetailsAsync(productId);
        }
        throw new KDNativeError(5);
    }

    @Override
    public void RequestReview() {
        // This provider offers no review request and always throws error 31.
        throw new KDNativeError(31);
    }

    @Override
    public String GetTitle() {
        return "Galaxy Store";
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        final int requestId = generateRequestId();
        final RequestImpl restoreRequest = new RequestImpl(null) {
            @Override
            public void run() {
                try {
                    // Busy-waits by yielding until onServiceConnected sets the connector.
                    while (! m_WorkQueue.isShutdown()) {
                        if (m_IapConnector == null) {
                            Thread.yield();
                        }
                        else {
                            break;
                        }
                    }

                    // NEXT_PAGING_INDEX gives the next page number, so a value of "2" fetches page
                    // 2 next; a missing or empty value sets -1, which ends the loop.
                    int pageNumber = 1;
                    while (pageNumber > 0) {
                        final Bundle resultBundle = m_IapConnector.getOwnedList(m_Context.getNative().getActivity().getPackageName(), "all", pageNumber, IAP_MODE);
                        if (resultBundle == null) {
                            SetState(1, "Unknown error");
                            break;
                        }

                        final int statusCode = resultBundle.getInt("STATUS_CODE");
                        if (statusCode != IAP_ERROR_NONE) {
                            String errorMessage = GetErrorByCode(statusCode);
                            if (errorMessage == null) {
                                errorMessage = resultBundle.getString("ERROR_STRING");
                            }
                            SetState(1, errorMessage);
                            break;
                        }

                        final ArrayList<String> ownedListArray = resultBundle.getStringArrayList("RESULT_LIST");
                        if (ownedListArray != null) {
                            for (String strItem : ownedListArray) {
                                JSONObject jsonItem = new JSONObject(strItem);
                                // optString gives an empty product ID instead of throwing when the
                                // field is absent, but a string that is not valid JSON throws and
                                // sends the whole restore to the catch below.
                                final RequestImpl restoredRequest = new RequestImpl(jsonItem.optString(JSON_FIELD_PRODUCT_ID));
                                restoredRequest.SetData(strItem);
                                // State 2 lets GetReceipt return a receipt, so FinishPurchase can
                                // consume restored items.
                                restoredRequest.SetState(2, null);
                                m_Context.onRequestStateChanged(restoredRequest);
                            }
                        }
                        final String nextPageNumber = resultBundle.getString("NEXT_PAGING_INDEX");
                        if ((nextPageNumber != null) && (! nextPageNumber.isEmpty())) {
                            pageNumber = Integer.parseInt(nextPageNumber);
                        }
                        else {
                            pageNumber = -1;
                        }
                    }
                    SetState(2, null);
                }
                catch(final Throwable e) {
                    e.printStackTrace();
                    SetState(1, e.getLocalizedMessage());
                }
                m_Context.onRequestStateChanged(this);
            }
        };

        m_Requests.put(requestId, restoreRequest);
        m_WorkQueue.execute(restoreRequest);
        return restoreRequest;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Codes outside the window produced by generateRequestId belong to other activity results
        // and are ignored.
        if ((requestCode < ACTIVITY_REQUEST_CODE_FIRST) || (requestCode >= ACTIVITY_REQUEST_CODE_LAST)) {
            return;
        }
        final RequestImpl request = m_Requests.get(requestCode);
        try {
            switch (resultCode) {
                // With RESULT_OK the outcome is in the extras' STATUS_CODE. A value of 0 stores
                // RESULT_OBJECT as the purchase data and sets state 0. Any other code sets state 1
                // with a mapped or service-provided message.
                case Activity.RESULT_OK: {
                    final Bundle bundle = data.getExtras();
                    final int statusCode = bundle.getInt("STATUS_CODE");
                    switch (statusCode) {
                        case IAP_ERROR_NONE: {
                            request.SetData(bundle.getString("RESULT_OBJECT"));
                            request.SetState(0, null);
                            break;
                        }

                        default: {
                            String errorMessage = GetErrorByCode(statusCode);
                            if (errorMessage == null) {
                                errorMessage = bundle.getString("ERROR_STRING");
                            }
                            request.SetState(1, errorMessage);
                        }
                    }
                    break;
                }

                // Closing the payment screen gives state 3 with the purchase_canceled string.
                case Activity.RESULT_CANCELED: {
                    request.SetState(3, m_Context.getString("purchase_canceled"));
                    break;
                }

                default: {
                    request.SetState(1, "Unknown error");
                    break;
                }
            }
        }
        catch(final Throwable e) {
            e.printStackTrace();
            request.SetState(1, e.getLocalizedMessage());
        }

        // Notifies once for every result inside the request code window, whatever state was set.
        m_Context.onRequestStateChanged(request);
    }

    private void RequestProductDetailsAsync(String productId) {
        // Runs on the single work queue thread after any earlier tasks. It reads m_IapConnector
        // directly, so a null connector throws, the key is removed, and the next GetProduct
        // retries. A null bundle is handled the same way.
        m_WorkQueue.execute(() -> {
            try {
                final Bundle resultBundle = m_IapConnector.getProductsDetails(m_Context.getNative().getActivity().getPackageName(), productId, 1, IAP_MODE);
                if (resultBundle == null) {
                    m_ProductRequests.remove(productId);
                }
                else {
                    m_ProductRequests.put(productId, resultBundle);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                m_ProductRequests.remove(productId);
            }
        });
    }

    /**
     * Holds one purchase or restore. The state starts at -1 and changes only through SetState.
     * data holds the purchase JSON from the service. run is empty here and is overridden by the
     * restore request that goes on the work queue.
     */
    static class RequestImpl extends KDNativeStore.Request implements Runnable {
        private int state = -1;
        private JSONObject data = null;
        private String errorMessage = null;
        final String productId;

        RequestImpl(String productId) {
            this.productId = productId;
        }

        private String GetPurchaseID() {
            // optString returns an empty string when the field is missing, so null means only that
            // no data was set.
            return (data == null) ? null : data.optString(JSON_FIELD_RECEIPT_ID);
        }

        private void SetData(String dataStr) {
            // An unparsable string leaves the earlier data in place; the exception is only
            // printed.
            try {
                  data = new JSONObject(dataStr);
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public String GetReceipt() {
            // Example: state 0 with mPurchaseId abc gives {"purchaseId":"abc"}, while states -1, 1
            // and 3 give null.
            if ((state == 0) || (state == 2)) {
                final String purchaseId = GetPurchaseID();
                if (purchaseId == null) {
                    return null;
                }
                return "{\"purchaseId\":\"" + purchaseId + "\"}";
            }
            return null;
        }

        @Override
        public String GetLocalizedError() {
            return errorMessage;
        }

        @Override
        public Object GetNativeObject() {
            return data;
        }

        @Override
        public String GetOrderID() {
            return data.optString(JSON_FIELD_TRANSACTION_ID);
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        @Override
        public int GetState() {
            return state;
        }

        @Override
        public void run() {

        }

        /**
         * Replaces the state and the message together, so a later call with a null message clears
         * an earlier error text.
         */
        final void SetState(int state, String message) {
            this.state = state;
            errorMessage = message;
        }
    }

    /**
     * Wraps one product JSON from the details fetch; each getter reads a single field with
     * optString, which returns an empty string when the field is absent.
     */
    static class ProductImpl extends KDNativeStore.Product {
        final JSONObject json;
        ProductImpl(JSONObject json) {
            this.json = json;
        }

        @Override
        public String GetCurrencyCode() {
            return json.optString("mCurrencyCode");
        }

        @Override
        public String GetID() {
            return json.optString(JSON_FIELD_PRODUCT_ID);
        }

        @Override
        public String GetIconURL() {
            return json.optString("mItemImageUrl");
        }

        @Override
        public String GetLocalizedDescription() {
            return json.optString("mItemDesc");
        }

        @Override
        public String GetLocalizedPrice() {
            return json.optString("mItemPriceString");
        }

        @Override
        public String GetLocalizedTitle() {
            return json.optString("mItemName");
        }

        @Override
        public Object GetNativeObject() {
            return json;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }
}
