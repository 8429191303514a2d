/*
 * Base for a store provider on the Android billing service: the constructor asks native code to
 * confirm billing support, then reads an optional config for the signing key and subscription
 * groups. Subclasses use the shared helpers to turn billing response codes into messages and
 * native error codes, to pick a SKU type from a product id, to find a product's subscription group
 * and to check a purchase's RSA signature. Background work goes through one shared queue that
 * Close shuts down, and review prompts go through the in-app review API on the host activity.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// Controls Google billing
//
abstract class KDStoreBase implements KDNativeStore.Provider {
    /**
     * Numeric billing response codes; getResponseDesc and getResponseErr switch on these values,
     * so changing one changes both mappings.
     */
    public static final int BILLING_RESPONSE_RESULT_OK                   = 0;  // Success
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED        = 1;  // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;  // Network connection is down
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE    = 4;  // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR     = 5;  // Invalid arguments provided to the API
    public static final int BILLING_RESPONSE_RESULT_ERROR               = 6;  // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED  = 7;  // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED      = 8;  // Failure to consume since item is not owned

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * With zero core threads, at most one thread and an unbounded queue, tasks run one at a time
     * in submission order, and the idle thread exits after one second.
     */
    final ExecutorService m_WorkQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    final KDNativeStore.Context m_Context;
    final Intent m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    /**
     * Each inner list holds product ids that form one subscription group; the list is filled only
     * in the constructor.
     */
    final List<ArrayList<String> > m_SubscriptionGroups = new ArrayList<>();

    /**
     * Base64 X.509 key used to check purchase signatures unless the config's RSA_KEY replaces it.
     */
    protected String m_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiinHQVaxfdZDARaOmKRyAqI+QOx1VMmpvD8uTf3+emI1rwp8XUVPStP3MgkN3uUD033b57OmonB7JfD8YDie9S2217wdvtGfSIihzLvtjFi5e6rYGWaiThcTmlCeeKyruXDWvdH8Kst1etvb0ZY9fWhjde1/gN+xUeVfsd8EgabBmUF7LRKjjxZ/PflC0tUW1uZ/yiubaPkwOabQGhEfckgnDF4BIPK/iFlz1r9hde7vtZgD5zUlpVTaBg6ciZ2z+mAFUHvbWu2Qtvv4Pwwatve89g5l9eL7KxZaYNCd71uAnJExzV5XY7KeFr/oEcXitfU3KsFIyymhL6R0CJ4VMwIDAQAB";

    private static native boolean ValidateBilling(String billingClientClass);

    /**
     * Throws KDNativeError when the native check fails, and JSONException when a SUBS_GROUPS entry
     * is not an array of strings.
     */
    public KDStoreBase(KDNativeStore.Context context) throws JSONException {
        m_Context = context;
        // The package is pinned before the intent's action is handed to ValidateBilling below.
        m_ServiceIntent.setPackage("com.android.vending");

        if(!ValidateBilling(m_ServiceIntent.getAction())) {
            // Uses the same native error code that getResponseErr gives for billing unavailable.
            throw new KDNativeError(27);
        }

        // Customizations
        //
        JSONObject config = m_Context.getConfig();
        if(config != null) {
            // A missing RSA_KEY keeps the built-in key.
            m_PublicKey = config.optString("RSA_KEY", m_PublicKey);
            JSONArray groups = config.optJSONArray("SUBS_GROUPS");
            if(groups != null) {
                for(int i = 0; i != groups.length(); ++i) {
                    // getJSONArray throws if an entry is not an array, aborting construction; e.g.
                    // [["a.subscr.m","a.subscr.y"],["b.subscr.m"]] yields two groups.
                    JSONArray entry = groups.getJSONArray(i);
                    ArrayList<String> group = new ArrayList<>();
                    for(int j = 0; j != entry.length(); ++j) {
                        group.add(entry.getString(j));
                    }
                    m_SubscriptionGroups.add(group);
                }
            }
        }
    }

    @Override
    public void RequestReview() {
        {
            final ReviewManager manager = ReviewManagerFactory.create(m_Context.getNative().getActivity());
            // The request is asynchronous; on failure nothing is shown and no error is reported.
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if(task.isSuccessful()) {
                    // The activity is fetched again inside the callback, so the flow starts on
                    // whatever activity the context holds when the request finishes.
                    manager.launchReviewFlow(m_Context.getNative().getActivity(), task.getResult());
                }
            });
        }

    }

    /**
     * Returns the first group whose list contains str, or null if none does; the caller gets the
     * stored list itself.
     */
    protected static ArrayList<String> findStringGroup(List<ArrayList<String> > groups, String str) {
        for(ArrayList<String> group : groups) {
            if(group.contains(str))
                return group;
        }
        return null;
    }

    /**
     * Returns null for success, a localized string for cancel, denial and connectivity codes, and
     * a fixed English text otherwise; e.g. 42 gives "Unknown error 42".
     */
    protected String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK                :
                return null;
            case BILLING_RESPONSE_RESULT_USER_CANCELED     :
                return m_Context.getString("purchase_canceled");
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return m_Context.getString("purchase_denied");
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE   :
                return m_Context.getString("service_unavailable");
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR   :
                return "Invalid arguments provided to the API";
            case BILLING_RESPONSE_RESULT_ERROR             :
                return "Fatal error during the API action";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return m_Context.getString("service_offline");
            default                                        :
                return "Unknown error " + code;
        }
    }

    // Maps a billing response code to a native error code
    protected int getResponseErr(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK                :
                return 0;
            case BILLING_RESPONSE_RESULT_USER_CANCELED     :
                return 1;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return 27;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE   :
                return 24;
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR   :
                return 17;
            case BILLING_RESPONSE_RESULT_ERROR             :
                return 28;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return 6;
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return 33;
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return 36;
            // Codes outside the table pass through unchanged as the native error.
            default                                        :
                return code;
        }
    }

    /**
     * Any id containing ".subscr" is treated as a subscription; e.g. "gold.subscr.month" gives
     * "subs", while "gems_100" gives "inapp".
     */
    protected static String guessSkuType(String str) {
        return str.contains(".subscr") ? "subs" : "inapp";
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Base64.decode throws IllegalArgumentException on malformed input, which is not among the
        // declared exceptions.
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    private static void verify(PublicKey publicKey, String signedData, String signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(publicKey);
        // The signed text is hashed as bytes in the platform's default charset.
        sig.update(signedData.getBytes());
        // A well-formed but non-matching signature is reported as a SignatureException, the same
        // type used for missing data.
        if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new SignatureException("Signature verification failed.");
        }
    }

    protected static void verifyPurchase(String base64PublicKey, String signedData, String signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        // Empty or null inputs are rejected before any key parsing, so callers see a single
        // exception type for missing data.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            throw new SignatureException("Purchase verification failed: missing data.");
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        verify(key, signedData, signature);
    }

    @Override
    public void Close() {
        // Tasks already queued still run; tasks submitted after this are rejected.
        m_WorkQueue.shutdown();
    }

    //
    // KDNativeStore.Provider
    //
    @Override
    public String GetTitle() {
        return "Play Store";
    }

    @Override
    public String GetAppLink() {
        return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
    }
}
