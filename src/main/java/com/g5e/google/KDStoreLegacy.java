/*
 * Implements the in-app store on top of the Play in-app billing service, reached through a bound
 * IInAppBillingService. Blocking service calls run as tasks on m_WorkQueue, while callers poll:
 * GetProduct throws until a background lookup has filled m_ProductRequests, and request objects
 * report progress through m_Context.onRequestStateChanged. A purchase starts in BeginPurchase,
 * returns through onActivityResult under the same request code, and is then finished or consumed
 * via FinishPurchase. Receipts not yet finished are kept in a private SharedPreferences file, so
 * the startup task in the constructor can report them again or retry their consumption.
 */
package com.g5e.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own ServiceConnection and activity-result listener, so the constructor binds and
 * registers it and Close undoes both.
 */
public class KDStoreLegacy extends KDStoreBase implements KDNativeContext.OnResultListener, ServiceConnection {
    /**
     * Activity request codes handed out for billing flows lie in the half-open range FIRST to
     * LAST, which onActivityResult uses to ignore other results.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    /**
     * Starts at LAST so that the first generated id wraps straight to FIRST; shared by every
     * instance because it is static.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    /**
     * Keyed by product id: no key means no lookup has started, a key with null means a lookup is
     * running, and a Bundle is a service response not yet turned into a product.
     */
    final Map<String, Bundle> m_ProductRequests = new HashMap<String, Bundle>();
    /**
     * A null value records a response that could not be parsed, which GetProduct reports as error
     * 24 from then on.
     */
    final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
    /**
     * Maps activity request codes to the requests they belong to; entries are added here and in
     * onActivityResult.
     */
    final Map<Integer, RequestImpl> m_Requests = new HashMap<Integer, RequestImpl>();
    /**
     * Keys are raw purchase JSON receipts; false means purchased but not finished, true means
     * consumption was requested and has not yet succeeded.
     */
    final SharedPreferences m_UnfinishedPurchases;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the worker tasks
     * read it without a null check.
     */
    private IInAppBillingService m_Service;

    /**
     * True only when the bundle exists and carries a non-empty DETAILS_LIST, which is how
     * GetProduct's lookup decides whether a product type matched.
     */
    private static boolean areDetailsInBundle(Bundle b) {
        if (b == null)
            return false;
        ArrayList<String> list = b.getStringArrayList("DETAILS_LIST");
        if (list == null)
            return false;
        return !list.isEmpty();
    }

    /**
     * Gives the next request code in sequence, wrapping at LAST: from 3333 the candidate 3334
     * becomes 2222, then 2223 and so on up to 3332, after which 3333 wraps back to 2222.
     */
    private static int generateRequestId() {
        int id = m_RequestSerialNo + 1;
        if (id >= ACTIVITY_REQUEST_CODE_LAST)
            id = ACTIVITY_REQUEST_CODE_FIRST;
        return m_RequestSerialNo = id;
    }

    /**
     * Runs a licence check and blocks the calling worker thread until one of the callback methods
     * calls notify, so the result is in request before this returns.
     */
    private void CheckAppLicense( final RequestImpl request ) throws InterruptedException {
        LicenseCheckerCallback callback = new LicenseCheckerCallback() {

            @Override
            public synchronized void allow(int reason) {
                // When allow reports reason 256, a separate request for the package name plus
                // ".unlock" is reported in state 2; request itself is left unchanged.
                if (reason == 256) {
                    RequestImpl r = new RequestImpl(m_Context.getNative().getActivity().getPackageName() + ".unlock");
                    r.SetState(2, null);
                    m_Context.onRequestStateChanged(r);
                }
                notify();
            }

            @Override
            public synchronized void applicationError(int errorCode) {
                String des[] = {
                        "Unknown error", "Invalid package name", "Non-matching UID", "Not market-managed", "Check in-progress", "Invalid public key", "Missing permission"
                };
                // The error code indexes this array directly, so only codes 0 to 6 map to a
                // message.
                request.SetState(1, des[errorCode]);
                notify();
            }

            @Override
            public synchronized void dontAllow(int reason) {
                // Reason 561 produces a message built from the purchase_from_%s string with the
                // store title substituted; every other reason reports service_offline.
                if (reason == 561)
                    request.SetState(1, m_Context.getString("purchase_from_%s").replaceAll("%s", GetTitle()));
                else
                    request.SetState(1, m_Context.getString("service_offline"));
                notify();
            }
        };

        LicenseChecker checker = new LicenseChecker(m_Context.getNative().getActivity(), new StrictPolicy(), m_PublicKey);
        // Holding the callback's monitor while calling checkAccess keeps the synchronized callback
        // methods from running notify before wait has released the monitor, so the wake-up cannot
        // be missed.
        synchronized (callback) {
            checker.checkAccess(callback);
            callback.wait();
        }
        // Called only after wait returns, once the check has finished.
        checker.onDestroy();
    }

    private void ConsumePurchaseAsync(String receipt) throws JSONException {
        JSONObject r = new JSONObject(receipt);
        // Uses the "token" field when present, otherwise "purchaseToken", otherwise the empty
        // string.
        final String purchasetoken = r.optString("token", r.optString("purchaseToken"));
        m_WorkQueue.execute(new Runnable() {
            @Override
            public void run() {
                // Retries until consumption succeeds or the queue is shut down; each failure is
                // logged by the catch below and the loop tries again.
                while (!m_WorkQueue.isShutdown()) {
                    try {
                        int err = m_Service.consumePurchase(
                            3, m_Context.getNative().getActivity().getPackageName(), purchasetoken);
                        // Codes 0 and 8 are both treated as done; any other code waits one second
                        // before throwing, which slows the retry rate.
                        if (err != 0 && err != 8) {
                            Thread.sleep(1000);
                            throw new Exception("Error consuming '" + receipt + "': "  + getResponseDesc(err));
                        }
                        // The receipt is forgotten only after consumption is accepted, so a crash
                        // before this point leaves it marked true for the startup task to retry.
                        m_UnfinishedPurchases.edit().remove(receipt).commit();
                        break;
                    } catch( Throwable ex ) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A missing RESPONSE_CODE counts as 0; a Long is narrowed to int, and any other type is
     * rejected with a RuntimeException.
     */
    private static int getResponseCodeFromBundle(Bundle b) {
        Object c = b.get("RESPONSE_CODE");

        if (c == null)
            return 0;
        else if (c instanceof Integer)
            return ((Integer) c).intValue();
        else if (c instanceof Long)
            return (int) ((Long) c).longValue();
        else
            throw new RuntimeException("Unexpected type for bundle response code: " + c.getClass().getName());
    }

    public KDStoreLegacy( final KDNativeStore.Context context ) throws JSONException {
        super( context );

        // The file name is derived from the runtime class name, so a subclass would read and write
        // a separate set of unfinished receipts.
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);

        List<ResolveInfo> rsv = context.getNative().getActivity().getPackageManager().queryIntentServices(m_ServiceIntent, 0);
        // Fails with KDNativeError 27 before binding when no installed service answers
        // m_ServiceIntent.
        if (rsv == null || rsv.isEmpty())
            throw new KDNativeError(27);

        // The binding finishes asynchronously; m_Service is set later by onServiceConnected.
        context.getNative().getActivity().bindService(m_ServiceIntent, this, android.content.Context.BIND_AUTO_CREATE);
        context.getNative().onResultListeners.add(this);

        m_WorkQueue.execute( new Runnable() {
            @Override
            public void run() {
                // Spins until the service is bound or the queue shuts down, because the replay
                // below may call into m_Service.
                while (!m_WorkQueue.isShutdown() && m_Service == null)
                    Thread.yield();
                // Each stored receipt is rebuilt as a state 0 request: those marked true are
                // consumed again through FinishPurchase, while those marked false are reported to
                // the context so the game can finish them.
                for (String receipt : m_UnfinishedPurchases.getAll().keySet()) {
                    try {
                        JSONObject r = new JSONObject(receipt);

                        RequestImpl request = new RequestImpl(r.getString("productId"));
                        request.SetState(0, receipt, null);
                        if (m_UnfinishedPurchases.getBoolean(receipt, false))
                            KDStoreLegacy.this.FinishPurchase(request, true);
                        else
                            context.onRequestStateChanged(request);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // A receipt that cannot be parsed or replayed is dropped from storage, so
                        // it is not retried on the next start.
                        m_UnfinishedPurchases.edit().remove(receipt).commit();
                    }
                }
            }
        } );
    }

    @Override
    public Request BeginPurchase( final Product product ) {
        // The id doubles as the activity request code, letting onActivityResult find this request
        // again.
        final int requestId = generateRequestId();
        RequestImpl request = new RequestImpl( product.GetID() )
        {
            @Override
            public void run() {
                try {
                    // If the product belongs to a subscription group, the owned subscriptions from
                    // that group are collected and passed as skusToReplace, so buying one
                    // subscription can replace another in the same group.
                    ArrayList<String> oldSkus = findStringGroup(m_SubscriptionGroups, product.GetID());
                    Bundle replaceSkuParam = null;
                    if (oldSkus != null) {
                        ArrayList<String> list = new ArrayList<String>();
                        Bundle bownedSubs = m_Service.getPurchases(
                            6, m_Context.getNative().getActivity().getPackageName(), "subs", null);
                        for (String inapp : bownedSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"))
                            if (oldSkus.contains(inapp))
                                list.add(inapp);
                        replaceSkuParam = new Bundle();
                        replaceSkuParam.putStringArrayList("skusToReplace", list); 
                    }
                    Bundle buyIntentBundle = null;
                    // The product JSON's "type" decides the call: "inapp", or a missing type, uses
                    // the API version 3 buy intent, and any other type is bought as a subscription
                    // through version 6 with the replacement list.
                    if (((JSONObject) product.GetNativeObject()).optString("type", "inapp").equals("inapp"))
                        buyIntentBundle = m_Service.getBuyIntent(
                            3, m_Context.getNative().getActivity().getPackageName(), product.GetID(), "inapp", null);
                    else
                        buyIntentBundle = m_Service.getBuyIntentExtraParams(
                            6, m_Context.getNative().getActivity().getPackageName(), product.GetID(), "subs", null, replaceSkuParam);

                    int response = getResponseCodeFromBundle( buyIntentBundle );
                    if (response != 0)
                        SetState(1, getResponseDesc(response));
                    else {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        m_Context.getNative().getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                requestId, new Intent(), 0, 0, 0);
                        // On success no state change is reported here; the outcome arrives later
                        // through onActivityResult.
                        return;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    SetState(1, ex.getLocalizedMessage());
                }
                // Reached only after a failure, which has already set state 1 with a message.
                m_Context.onRequestStateChanged(this);
            }
        };

        // Registered before the task is queued, so the request code is already mapped if the
        // task's result comes back quickly.
        m_Requests.put(requestId, request);
        m_WorkQueue.execute(request);
        return request;
    }

    @Override
    public void Close() {
        m_Context.getNative().onResultListeners.remove( this );
        m_Context.getNative().getActivity().unbindService( this );
        super.Close();
    }

    @Override
    public void FinishPurchase( Request request, boolean consume ) {
        // Requests without purchase data, for example those last set through the error overload of
        // SetState, are ignored.
        String receipt = request.GetReceipt();
        if( receipt == null )
            return;

        if( !consume ) {
            m_UnfinishedPurchases.edit().remove( receipt ).commit();
            return;
        }

        try {
            // Marked true before consumption is queued, so a restart before consumption succeeds
            // retries it instead of reporting it to the game again.
            m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();
            ConsumePurchaseAsync( receipt );
        } catch( Throwable ex ) {
            ex.printStackTrace();
            // Any failure, such as a receipt that is not valid JSON, becomes KDNativeError 18 for
            // the caller.
            throw new KDNativeError( 18 );
        }
    }

    @Override
    public Product GetProduct( final String productId ) {
        if( !m_Products.containsKey(productId) ) {
            Bundle productResponse = m_ProductRequests.get(productId);
            if( productResponse != null ) {
                // The response is used up here; if it carries an error, the next call finds no
                // entry and starts a new lookup.
                m_ProductRequests.remove(productId);
                int err = getResponseErr(getResponseCodeFromBundle(productResponse));
                if (err != 0)
                    throw new KDNativeError(err);
                try {
                    ArrayList<String> details = productResponse.getStringArrayList("DETAILS_LIST");
                    // Every returned detail is stored under the requested id, so with several
                    // entries the last one wins.
                    for (String d : details) {
                        JSONObject jo = new JSONObject(d);
                        m_Products.put(productId, new ProductImpl(jo));
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    // Caching null makes later calls fail with 24 instead of repeating the lookup.
                    m_Products.put(productId, null);
                }
            } else if( !m_ProductRequests.containsKey(productId) ) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(productId);
                final Bundle itemBundle = new Bundle();
                itemBundle.putStringArrayList("ITEM_ID_LIST", list);
                // The null placeholder marks the lookup as running, so repeated calls do not queue
                // duplicate lookups.
                m_ProductRequests.put(productId, null);

                m_WorkQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle response = m_Service.getSkuDetails(
                                3, m_Context.getNative().getActivity().getPackageName(), "inapp", itemBundle);
                            // In-app products are queried first and subscriptions second; only
                            // when neither returns details is billing support checked to choose
                            // the error code.
                            if (!areDetailsInBundle(response)) {
                                response = m_Service.getSkuDetails(
                                    6, m_Context.getNative().getActivity().getPackageName(), "subs", itemBundle);
                                if (!areDetailsInBundle(response)) {
                                    int err = m_Service.isBillingSupported(
                                        3, m_Context.getNative().getActivity().getPackageName(), "inapp");
                                    // Billing itself works, so report the item as unavailable
                                    if (err == 0)
                                        err = 4;
                                    // If the service returned no bundle, this throws and the catch
                                    // removes the entry so a later call retries.
                                    response.putInt("RESPONSE_CODE", err);
                                }
                            }
                            m_ProductRequests.put(productId, response);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            m_ProductRequests.remove(productId);
                        }
                    }
                });
            }
            // Reached by every call that found no cached product, including the one that just
            // parsed the response, so the product is returned only by a later call.
            throw new KDNativeError( 5 );
        } else {
            Product product = m_Products.get( productId );
            if( product == null )
                throw new KDNativeError( 24 );

            return product;
        }
    }

    @Override
    public Request RestorePurchases() {
        final int requestId = generateRequestId();
        RequestImpl request = new RequestImpl( null ) {
            // Reports each owned item whose purchaseState is 0 and whose signature passes
            // verifyPurchase as a separate state 2 request; items that fail are logged and
            // skipped, and only the response code is returned.
            private int run( Bundle ownedItems ) {
                int response = getResponseCodeFromBundle( ownedItems );
                if( response != 0 )
                    return response;

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
                ArrayList<String> signatureList = ownedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );

                // The loop is driven by the purchase data list, and the SKU and signature lists
                // are read at the same index.
                for( int i = 0; i != purchaseDataList.size(); i++) {
                    try {
                        String sku = ownedSkus.get( i );
                        String purchaseData = purchaseDataList.get( i );
                        String signature = signatureList.get( i );
                        if (new JSONObject(purchaseData).optInt("purchaseState") == 0) {
                            verifyPurchase(m_PublicKey, purchaseData, signature);

                            RequestImpl request = new RequestImpl(sku);
                            request.SetState(2, purchaseData, signature);
                            m_Context.onRequestStateChanged(request);
                        }
                    } catch( Throwable ex ) {
                        ex.printStackTrace();
                    }
                }
                return response;
            }

            @Override
            public void run() {
                try {
                    // The subscription query's result code is ignored; only the in-app query
                    // decides whether this request ends in state 2 or 1.
                    run( m_Service.getPurchases(
                            6, m_Context.getNative().getActivity().getPackageName(), "subs", null ) );
                    int err = run(m_Service.getPurchases(
                            3, m_Context.getNative().getActivity().getPackageName(), "inapp", null));
                    if (err == 0)
                        SetState(2, null);
                    else
                        SetState(1, getResponseDesc(err));

                    // Packages ending in ".full" also run a licence check, which can overwrite the
                    // state set above with an error.
                    if (m_Context.getNative().getActivity().getPackageName().endsWith(".full"))
                        CheckAppLicense(this);
                } catch( Throwable ex ) {
                    ex.printStackTrace();
                    SetState( 1, ex.getLocalizedMessage() );
                }

                m_Context.onRequestStateChanged( this );
            }
        };

        m_Requests.put(requestId, request);
        m_WorkQueue.execute( request );
        return request;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode < ACTIVITY_REQUEST_CODE_FIRST || requestCode >= ACTIVITY_REQUEST_CODE_LAST )
            return;

        // When no request is registered under this code, one is created using the productId from
        // the returned purchase data, or a null id if that cannot be read.
        if( !m_Requests.containsKey( requestCode ) ) {
            String productId = null;
            try {
                JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                productId = jo.getString("productId");
            } catch( Throwable ex ) {
                ;
            }
            m_Requests.put( requestCode, new RequestImpl(productId) );
        }

        RequestImpl request = m_Requests.get( requestCode );
        try {
            int response;
            // A cancelled flow is mapped to response 1 without reading the extras, so it ends in
            // state 3 even when data is null.
            if (resultCode == Activity.RESULT_CANCELED)
                response = 1;
            else
                response = getResponseCodeFromBundle(data.getExtras());

            if (resultCode == Activity.RESULT_OK && response == 0) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                verifyPurchase(m_PublicKey, purchaseData, signature);

                // Stored as false, meaning not yet finished, before the request is reported, so
                // the receipt survives a restart until FinishPurchase handles it.
                m_UnfinishedPurchases.edit().putBoolean( purchaseData, false ).commit();
                request.SetState(0, purchaseData, signature);
            }
            else if (response == 1)
                request.SetState(3, getResponseDesc(response));
            else
                request.SetState(1, getResponseDesc(response));

        } catch( Throwable ex ) {
            ex.printStackTrace();
            request.SetState( 1, ex.getLocalizedMessage() );
        }

        m_Context.onRequestStateChanged( request );
    }

    @Override
    public void onServiceConnected( ComponentName name, IBinder service ) {
        m_Service = IInAppBillingService.Stub.asInterface( service );
    }

    @Override
    public void onServiceDisconnected( ComponentName name ) {
        m_Service = null;
    }

    /**
     * Holds a request's state, error text and purchase data for the game side; state starts at -1
     * until set, and subclasses override run to do their work on the queue.
     */
    static class RequestImpl extends Request implements Runnable {
        private String errorMessage;
        final Bundle nativeData = new Bundle();
        private int state = -1;
        final String productId;

        RequestImpl( String productId ) {
            this.productId = productId;
        }

        /**
         * Setting an error or a data-free state also drops any purchase data, so GetReceipt then
         * returns null.
         */
        final synchronized void SetState( int state, String errorMessage ) {
            this.state = state;
            this.errorMessage = errorMessage;
            nativeData.remove( "INAPP_PURCHASE_DATA" );
            nativeData.remove( "INAPP_DATA_SIGNATURE" );
        }

        /**
         * Setting a state with purchase data also clears any earlier error message.
         */
        final synchronized void SetState( int state, String purchaseData, String signature ) {
            this.state = state;
            this.errorMessage = null;
            nativeData.putString( "INAPP_PURCHASE_DATA", purchaseData );
            nativeData.putString( "INAPP_DATA_SIGNATURE", signature );
        }

        @Override
        public synchronized String GetLocalizedError() {
            return errorMessage;
        }

        @Override
        public Object GetNativeObject() {
            // Returns the live bundle, so later SetState calls are visible through it.
            return nativeData;
        }

        @Override
        public synchronized String GetOrderID() throws JSONException {
            // Parses the stored receipt on each call; a request without a receipt fails here with
            // a JSONException.
            JSONObject jo = new JSONObject( GetReceipt() );
            return jo.getString( "orderId" );
        }

        @Override
        public synchronized String GetProductID() {
            return productId;
        }

        @Override
        public synchronized String GetReceipt() {
            return nativeData.getString( "INAPP_PURCHASE_DATA" );
        }

        @Override
        public void run() {
        }

        @Override
        public synchronized int GetState() {
            return state;
        }
    }

    /**
     * Exposes a product's details JSON through the store interface; each getter reads one field
     * with optString, which yields an empty string when the field is missing.
     */
    static class ProductImpl extends Product {
        final JSONObject productJson;

        ProductImpl( JSONObject productJson ) {
            this.productJson = productJson;
        }

        @Override
        public String GetCurrencyCode() {
            return productJson.optString( "price_currency_code" );
        }

        @Override
        public String GetID() {
            return productJson.optString( "productId" );
        }

        @Override
        public String GetIconURL() {
            return productJson.optString( "iconUrl" );
        }

        @Override
        public String GetLocalizedDescription() {
            return productJson.optString( "description" );
        }

        @Override
        public String GetLocalizedPrice() {
            return productJson.optString( "price" );
        }

        @Override
        public String GetLocalizedTitle() {
            return productJson.optString( "title" );
        }

        @Override
        public Object GetNativeObject() {
            return productJson;
        }

        @Override
        public int GetRewardAmount() {
            // Always 0; these products carry no reward amount.
            return 0;
        }
    }
}
