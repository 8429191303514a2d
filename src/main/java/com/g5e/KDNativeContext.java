/*
 * Connects a native runtime to an Android Context and the activity that hosts it. start() exports
 * application, activity and launch-intent metadata, install paths and device details through
 * kdSetenvNative, then calls kdInitNative; stop() calls kdShutdownNative. Package-private methods
 * open URLs, show dialogs, report display metrics, languages and country, manage wake locks,
 * permissions and asset descriptors, and build store, download, window and notification objects.
 * Work items run on a shared thread pool, a single delay scheduler or dispatchMainQueue. The host
 * forwards new intents, activity results, permission results and configuration changes here, and
 * this class passes them on to the registered listener sets.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.g5e.amzn.KDStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KDNativeContext {
    
    /**
     * Receives each intent that onNewIntent forwards to the members of onNewIntentListeners.
     */
    public interface OnNewIntentListener {
        void onNewIntent(Activity activity, Intent intent);
    }
    
    /**
     * Receives each activity result that onActivityResult forwards to the members of
     * onResultListeners.
     */
    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
    
    /**
     * One-shot Future completed by the permission result that carries its own request code. The
     * value is 0 when KDUtils.verifyPermissions accepts the grant results and -1 otherwise. get()
     * waits on this object's monitor until onRequestPermissionsResult stores the value and calls
     * notifyAll.
     */
    static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {
        /**
         * Shared counter. Each new instance increments it and takes the new value as its code, so
         * the first request uses 49375 and the next uses 49376.
         */
        private static int lastRequestCode = 49374;
        final  int         requestCode = ++lastRequestCode;
        /**
         * Null means pending. It is volatile so isDone can read it outside the lock.
         */
        private volatile Integer mResult;
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is not supported. The call returns false and the request stays pending.
            return isCancelled();
        }
        
        @Override
        public Integer get() throws InterruptedException {
            synchronized (this) {
                // The loop repeats the wait after a spurious wakeup and exits only once a result
                // is stored.
                while ( !isDone() ) {
                    this.wait();
                }
            }
            return mResult;
        }
        
        @Override
        public Integer get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, TimeoutException {
            synchronized (this) {
                while ( !isDone() ) {
                    // With a positive timeout, one wait that ends without a result throws
                    // TimeoutException. A timeout of 0 makes wait(0) block until notified, the
                    // same as get().
                    this.wait(unit.toMillis(timeout));
                    if ( timeout > 0 && !isDone() ) {
                        throw new TimeoutException();
                    }
                }
            }
            return mResult;
        }
        
        
        @Override
        public boolean isCancelled() {
            return false;
        }
        
        @Override
        public boolean isDone() {
            return mResult != null;
        }
    
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // Every registered callback receives every forwarded result, so each request ignores
            // codes other than its own.
            if ( requestCode != this.requestCode )
                return;
            synchronized (this) {
                // notifyAll wakes every thread blocked in get, and all of them then see the stored
                // value.
                mResult = KDUtils.verifyPermissions(grantResults) ? 0 : -1;
                notifyAll();
            }
        }
    }
    
    /**
     * Main-thread work queue. dispatchMainAsync, toasts and permission requests post to it, and
     * dispatchMainPump runs it.
     */
    public static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();
    
    /**
     * Keeps 8 core threads and has no upper limit; extra threads idle for 60 seconds are
     * discarded. The SynchronousQueue hands each task straight to a thread, so a new thread is
     * created when none is idle. A rejected task runs on the submitting thread.
     */
    final static ExecutorService
                                 dispatchExecutor = new ThreadPoolExecutor(8, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), (Runnable r) -> new Thread(r, "KDDispatchQueue"), new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * A single daemon thread only measures delays. When a delay expires, the task is handed to
     * dispatchExecutor through dispatchGlobalAsync, so delayed work never runs on this thread.
     */
    static final  ScheduledExecutorService
                                 dispatchDelayer = new ScheduledThreadPoolExecutor(1, (Runnable r) -> {
        final Thread t = new Thread(r, "KDDispatchScheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Listener sets. Being HashSets, they register a listener once however often it is added. The
     * on* methods iterate them to fan out callbacks.
     */
    public final  Set<OnNewIntentListener>  onNewIntentListeners         = new HashSet<OnNewIntentListener>();
    public final  Set<OnResultListener>                                onResultListeners            = new HashSet<OnResultListener>();
    public final  Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<ActivityCompat.OnRequestPermissionsResultCallback>();
    /**
     * Identifiers accepted by dispatchSourceCreate; any other value yields null.
     */
    static final  int                       KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK     = 0;
    static final  int                       KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE  = 1;
    static final  int                       KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS   = 2;
    public        Runnable                  onMainLayoutAdded;
    public        Runnable                  onMainLayoutRemoved;
    /**
     * May or may not be an Activity. kdGetIdleTimerState and kdSetIdleTimerState need an Activity
     * context, because they reach its window through getActivity.
     */
    private final Context                   m_Context;
    /**
     * Set only by onConfigurationChanged on API 28 and later. While it is null,
     * kdQueryAttrib_SAFEAREA falls back to its aspect-ratio estimate.
     */
    private DisplayCutout                   m_DisplayCutout;
    
    public KDNativeContext(final Context context) {
        this.m_Context = context;
    }
    
    /**
     * Resolves a class by its fully qualified name and throws ClassNotFoundException when the name
     * is unknown.
     */
    static Class<?> kdGetClass(final String className) throws ClassNotFoundException {
        return Class.forName(className);
    }
    
    private native void kdInitNative();
    
    /**
     * Accepts only codes of exactly two characters. Null or any other length makes getUserCountry
     * try its next source.
     */
    private boolean kdIsValidCountryCode(final String countryCode) {
        return countryCode != null && countryCode.length() == 2;
    }
    
    /**
     * Returns a descriptor or -1. It fills result[0] with the start offset and result[1] with the
     * length, which openAssetFd passes to AssetFileDescriptor.
     */
    private native int kdOpenAssetFd(String path, long[] result);
    private native void kdOpenURL_done(long callback, int failed);
    
    private native void kdShowMessageNative(long callback, int button);
    
    private native void kdShutdownNative();
    
    private native int kdSetenvNative(final String name, final String value);
    
    /**
     * Exports variables in a fixed order: application meta-data, then activity meta-data, then
     * launch-intent extras, then the fixed KD_* paths and device attributes. Any failed lookup
     * throws, and start turns that into an Error.
     */
    private void init() throws PackageManager.NameNotFoundException {
        final Bundle applicationMetaData = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        if ( applicationMetaData != null )
            kdSetenvBundle(applicationMetaData);
        
        // Only an Activity context has a launch intent. Other contexts skip activity meta-data,
        // extras and the OBB checks.
        final Intent startingIntent = (m_Context instanceof Activity) ? ((Activity)m_Context).getIntent() : null;
        if ( startingIntent != null ) {
            final Bundle activityMetaData = m_Context.getPackageManager().getActivityInfo(startingIntent.getComponent(), PackageManager.GET_META_DATA).metaData;
            if ( activityMetaData != null )
                kdSetenvBundle(activityMetaData);
            final Bundle intentExtras = startingIntent.getExtras();
            if ( intentExtras != null ) {
                kdSetenvBundle(intentExtras);
                // An unreadable OBB path throws an Error. start catches only Exceptions, so the
                // Error propagates and startup stops before kdInitNative.
                if ( intentExtras.containsKey("KD_OBB_PATH") ) {
                    final String path = intentExtras.get("KD_OBB_PATH").toString();
                    if ( !new File(path).canRead() )
                        throw new Error("can't read " + path);
                }
                if ( intentExtras.containsKey("KD_OBB_PATCH_PATH") ) {
                    final String path = intentExtras.get("KD_OBB_PATCH_PATH").toString();
                    if ( !new File(path).canRead() )
                        throw new Error("can't read " + path);
                }
            }
        }
        
        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String[] splits = m_Context.getApplicationInfo().splitSourceDirs;
            if (splits != null) {
                // Split APKs are numbered from zero, giving KD_APK_SPLIT_PATH0, KD_APK_SPLIT_PATH1
                // and so on, in splitSourceDirs order.
                for (int i = 0; i != splits.length; ++i) {
                    kdSetenvNative("KD_APK_SPLIT_PATH" + i, splits[i]);
                }
            }
        }
        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getInternalCachePath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getInternalDataPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalDataPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getExternalCachePath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_UDID", KDUtils.getUDID(m_Context));
        // Uses the first entry of SUPPORTED_ABIS on API 21 and later, and the older single CPU_ABI
        // field before that.
        final String abi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        // Produces a value of the form "Android (maker; model; board; abi) vRelease".
        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android (" + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.BOARD + "; " + abi + ") v" + Build.VERSION.RELEASE);
        try {
            // Reads the device name from the bluetooth_name setting, trying the secure table first
            // and then the system table. Any failure is only logged, and COMPUTERNAME is then left
            // unset.
            String computerName = Settings.Secure.getString(m_Context.getContentResolver(), "bluetooth_name");
            if (computerName == null) {
                computerName = Settings.System.getString(m_Context.getContentResolver(), "bluetooth_name");
            }
            if (computerName != null) {
                kdSetenvNative("COMPUTERNAME", computerName);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Reports to the native callback exactly once: 0 after the activity starts, 1 if building the
     * intent or starting it throws.
     */
    private void kdOpenURL_generic(final long callback, final String url) {
        try {
            m_Context.startActivity(KDUtils.intentForURL(url));
            kdOpenURL_done(callback, 0);
        }
        catch (Throwable t) {
            t.printStackTrace();
            kdOpenURL_done(callback, 1);
        }
    }
    
    /**
     * Store-page links with one of the four accepted prefixes open directly. Any other link is
     * requested on a background thread with automatic redirects turned off, and each 301 or 302
     * Location is passed back into this method until a store prefix or a non-redirect response is
     * reached.
     */
    private void kdOpenURL_market(final long callback, final String url, final String where) throws IOException {
        if (!url.startsWith("http://play.google.com/store/apps/details?")
                && !url.startsWith("http://www.amazon.com/gp/mas/dl/android?")
                && !url.startsWith("https://play.google.com/store/apps/details?")
                && !url.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {
            // openConnection performs no network I/O. The request happens in the background task
            // when getResponseCode is called.
            final HttpURLConnection conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setInstanceFollowRedirects(false);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                // The toast is posted to the main queue because it is a UI call made from a thread
                // that may not be the UI thread. It is skipped on API level 25.
                dispatchMainQueue.post(()->Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), where), Toast.LENGTH_SHORT).show());
            }
            // Follow redirects by hand until a store link is reached
            AsyncTask.execute(() -> {
                // Starts as the requested URL, so a failed request still opens the last address
                // known.
                String currentURL = conn.getURL().toString();
                try {
                    // Each redirect hop builds a fresh connection through the recursive call. Any
                    // other status code opens the current URL through the generic path.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        currentURL = conn.getHeaderField("Location");
                        kdOpenURL_market(callback, currentURL, where);
                    } else {
                        kdOpenURL_generic(callback, currentURL);
                    }
                } catch (Throwable t) {
                    // On any error the code falls back to the generic open. If that also throws,
                    // the connection is closed before the error is rethrown.
                    try {
                        kdOpenURL_generic(callback, currentURL);
                    } catch (Throwable e) {
                        conn.disconnect();
                        throw e;
                    }
                }
                conn.disconnect();
            });
        } else {
            kdOpenURL_generic(callback, url);
        }
    }
    
    /**
     * Registers the request before asking, so the result that onRequestPermissionsResult forwards
     * can reach it. promisePermissions runs this through the main queue.
     */
    private void requestPermissionsNow(final FuturePermission request, final Activity activity, final String[] permissions) {
        onPermissionsResultListeners.add(request);
        ActivityCompat.requestPermissions(activity, permissions, request.requestCode);
    }
    
    /**
     * Acquires a partial wake lock tagged with name, without a timeout. The lock is returned as an
     * opaque token, and each call must be matched by endOperation with that same token to release
     * it.
     */
    Object beginOperation(final String name) {
        final PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
        lock.acquire();
        return lock;
    }
    
    boolean checkPermission(final String permissionName) {
        return ContextCompat.checkSelfPermission(m_Context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Returns null for an unknown identifier, and for the network source when ACCESS_NETWORK_STATE
     * is not granted; the break reaches the final return.
     */
    KDNativeDispatchSource dispatchSourceCreate(final int identifier) {
        switch (identifier) {
            
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK: {
                return new KDDispatchSourceDisplayLink(m_Context);
            }
    
            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE: {
                return new KDDispatchSourceMemoryPressure(m_Context);
            }
    
            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS: {
                if ( !checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) )
                    break;
                return new KDDispatchSourceNetworkStatus(m_Context);
            }
            
            default: {
                return null;
            }
            
        }
        return null;
    }
    
    /**
     * The qos value is stored in the work item, but every quality level shares the same pool.
     */
    static void dispatchGlobalAsync(final int qos, final long work, final long arg) {
        dispatchExecutor.execute(KDDispatchQueue.NativeWorkItem.obtain(work, arg, qos));
    }
    
    /**
     * The delay is in nanoseconds; for example, 500000000 runs the work after half a second, on a
     * pool thread.
     */
    static void dispatchGlobalAfter(final int qos, final long delay, final long work, final long arg) {
        dispatchDelayer.schedule(()->dispatchGlobalAsync(qos, work, arg), delay, TimeUnit.NANOSECONDS);
    }
    
    static void dispatchMainAsync(final long work, final long arg) {
        // Main-queue items always carry qos 0.
        dispatchMainQueue.post(KDDispatchQueue.NativeWorkItem.obtain(work, arg, 0));
    }

    public static void dispatchMainPump() {
        // Public entry point that lets the host drive dispatchMainQueue by calling its run().
        dispatchMainQueue.run();
    }
    
    void endOperation(final Object lock) {
        ((PowerManager.WakeLock)lock).release();
    }
    
    /**
     * Keeps each user language, in the user's order of preference, that matches any manifest
     * locale. It returns the user's tag rather than the manifest's and adds each tag once. For
     * example, with no manifest locales nothing can match, so the result is ["en-US"].
     */
    String[] enumLanguages() throws IOException, XmlPullParserException {
        final String[] languages = enumUserLanguages();
        final String[] locales = enumManifestLanguages();
        final List<String> matches = new LinkedList<String>();
        for (int ui = 0; ui != languages.length; ++ui) {
            final Locale usr = KDUtils.Locale_forLanguageTag(languages[ui]);
            for (int mi = 0; mi != locales.length; ++mi) {
                final Locale loc = KDUtils.Locale_forLanguageTag(locales[mi]);
                if (KDUtils.Locale_match(loc, usr)) {
                    final String tag = KDUtils.Locale_toLanguageTag(usr);
                    if (!matches.contains(tag)) {
                        matches.add(tag);
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            matches.add("en-US");
        }
        return matches.toArray(new String[0]);
    }
    
    /**
     * A res/xml/locale_config resource takes precedence; KD_LOCALE_LIST then only triggers the
     * warning. Without the resource, the meta-data string is split on commas without trimming, so
     * "en, de" yields "en" and " de". With neither present, the result is empty.
     */
    String[] enumManifestLanguages() throws IOException, XmlPullParserException {
        final String tag_langs = KDUtils.getMetaDataString(m_Context, "KD_LOCALE_LIST");
        if (tag_langs != null) {
            Log.w("kdLogMessage", "KD_LOCALE_LIST is deprecated, migrate to locale_config.xml");
        }
        final int resource_id = m_Context.getResources().getIdentifier("xml/locale_config", null, m_Context.getPackageName());
        if (resource_id == 0) {
            return tag_langs != null ? tag_langs.split(",") : new String[0];
        }
        final XmlResourceParser parser = m_Context.getResources().getXml(resource_id);
        final List<String> langs = new LinkedList<String>();
        int event;
        // Collects the android:name attribute of every locale element at any depth, in document
        // order.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                if (name.equals("locale")) {
                    final String tag_lang = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                    langs.add(tag_lang);
                }
            }
        }
        parser.close();
        return langs.toArray(new String[0]);
    }
    
    String[] enumUserLanguages() {
        // On API 24 and later this returns the full preference list in order; earlier versions
        // return only the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getAdjustedDefault().toLanguageTags().split(",");
        }
        return new String[] { KDUtils.Locale_toLanguageTag(Locale.getDefault()) };
    }
    
    public Activity getActivity() {
        return (m_Context instanceof Activity) ? ((Activity)m_Context) : null;
    }
    
    /**
     * Tries the SIM country, then the network country unless the phone is CDMA, then the
     * configured locale's country, and returns the first valid one in lower case; for example, a
     * SIM code of "US" gives "us". Returns null if none is valid or if any lookup throws.
     */
    public String getUserCountry() {
        try {
            final TelephonyManager tm = (TelephonyManager)m_Context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (kdIsValidCountryCode(simCountry)) {
                return simCountry.toLowerCase(Locale.US);
            }
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String networkCountry = tm.getNetworkCountryIso();
                if (kdIsValidCountryCode(networkCountry)) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
            final String localeCountry = m_Context.getResources().getConfiguration().locale.getCountry();
            if (kdIsValidCountryCode(localeCountry)) {
                return localeCountry.toLowerCase(Locale.US);
            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Checks package-name markers in a fixed order and uses the first match. A package matching
     * none of them gets the com.g5e.google store class.
     */
    KDNativeStore kdCreateStore(final long handle, final String key) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final String packageName = m_Context.getPackageName();
        if (packageName.contains(".amzn")) {
            return new KDNativeStore(this, handle, KDStore.class);
        }
        if (packageName.contains(".onestore")) {
            return new KDNativeStore(this, handle, com.g5e.onestore.KDStore.class);
        }
        if (packageName.contains(".samsung")) {
            return new KDNativeStore(this, handle, com.g5e.samsung.KDStore.class);
        }
        if (packageName.contains(".huawei")) {
            return new KDNativeStore(this, handle, com.g5e.huawei.KDStore.class);
        }
        return new KDNativeStore(this, handle, com.g5e.google.KDStore.class);
    }
    
    KDNativeDownload kdCreateDownload(final String url, final String dir, final boolean wifi) {
        return KDNativeDownload.create(this, url, dir, wifi);
    }
    
    KDNativeNotification kdCreateNotification(final long handle) {
        return new KDNativeNotification(m_Context, handle);
    }
    
    KDNativeVideoWindow kdCreateVideoWindow(final long handle) {
        return new KDNativeVideoWindow(this, handle);
    }
    
    KDNativeWebWindow kdCreateWebWindow(final long handle, final int style, final int closeType, final String url) {
        return new KDNativeWebWindow(m_Context, handle, style, closeType, url);
    }
    
    KDNativeWindow kdCreateWindow(final long handle) {
        return new KDNativeWindow(m_Context, handle);
    }
    
    boolean kdGetIdleTimerState() {
        // Returns true when the idle timer is active, meaning the keep-screen-on flag is clear.
        return (this.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0x0;
    }
    
    boolean kdGetVibrateAvailability() {
        return ((Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
    }
    
    KDNativeDownload kdQueryDownload(final String url) {
        return KDNativeDownload.query(this, url);
    }
    
    String kdQueryNotificationLaunchTag() {
        return KDNativeNotification.queryLaunch(m_Context);
    }
    
    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }
    
    /**
     * An http or https URL naming either store host goes through the market path, with a label
     * shown in the toast. Any other URL, or an exception thrown before the market path hands off
     * (such as a malformed URL), goes to the generic open, so the callback is still answered once.
     */
    void kdOpenURL(final long callback, final String url, final String origin) {
        try {
            if (url.startsWith("http")) {
                if (url.contains("play.google.com")) {
                    kdOpenURL_market(callback, url, "Play Store");
                    return;
                }
                if (url.contains("amazon.com")) {
                    kdOpenURL_market(callback, url, "Amazon Appstore");
                    return;
                }
            }
        }
        catch (Exception ex) {}
        kdOpenURL_generic(callback, url);
    }
    
    int kdQueryAttrib_DPI() {
        final DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        // The cast applies to the sum before the division, so xdpi 400.5 and ydpi 401.9 give
        // (int)802.4 = 802, then 802 / 2 = 401.
        return (int)(dm.xdpi + dm.ydpi) / 2;
    }
    
    int kdQueryAttrib_HEIGHT() {
        return KDUtils.getDisplayMetrics(m_Context).heightPixels;
    }
    
    /**
     * Returns {left, top, width, height} of the area clear of the cutout. If no cutout is cached,
     * or reading it throws, the catch estimates the insets instead.
     */
    @SuppressLint("NewApi")
    int[] kdQueryAttrib_SAFEAREA() {
        final DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        final int[] safeArea = {0, 0, dm.widthPixels, dm.heightPixels};
        try {
            safeArea[0] += this.m_DisplayCutout.getSafeInsetLeft();
            safeArea[1] += this.m_DisplayCutout.getSafeInsetTop();
            safeArea[2] -= this.m_DisplayCutout.getSafeInsetLeft() + this.m_DisplayCutout.getSafeInsetRight();
            safeArea[3] -= this.m_DisplayCutout.getSafeInsetTop() + this.m_DisplayCutout.getSafeInsetBottom();
        }
        catch (Throwable t) {
            // No cutout info: inset a quarter of the length beyond 16:9 on each long side
            final int inset = Math.max(0, Math.max(dm.widthPixels, dm.heightPixels) - Math.min(dm.widthPixels, dm.heightPixels) * 16 / 9) / 4;
            if (dm.widthPixels > dm.heightPixels) {
                safeArea[0] += inset;
                safeArea[2] -= inset + inset;
            }
            else {
                safeArea[1] += inset;
                safeArea[3] -= inset + inset;
            }
        }
        return safeArea;
    }
    
    int kdQueryAttrib_WIDTH() {
        return KDUtils.getDisplayMetrics(m_Context).widthPixels;
    }
    
    /**
     * Exports the toString of every non-null value under its key; null values are skipped.
     */
    void kdSetenvBundle(Bundle extras) {
        final Set<String> keys = extras.keySet();
        for (final String key : keys) {
            final Object value = extras.get(key);
            if (value != null) {
                final String text = value.toString();
                if (text != null) {
                    kdSetenvNative(key, text);
                }
            }
        }
    }
    
    void kdSetIdleTimerState(final boolean state) {
        // true lets the screen sleep by clearing keep-screen-on; false keeps it awake. An Activity
        // context is required.
        if (state) {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Tells the native side that the display size or cutout changed.
     */
    private native void kdDisplayChanged();

    /**
     * Shows a dialog with up to three buttons and reports the choice to the native callback
     * exactly once.
     */
    void kdShowMessage(final String title, final String message, final String[] buttons, final long callback) {
        final boolean[] clicked = new boolean[1];
        final DialogInterface.OnClickListener onButtonClick = (i, which) -> {
            if (clicked[0]) return;
            // The positive, negative and neutral constants are -1, -2 and -3, so this sends 0, 1
            // or 2, the index in buttons. The flag is set before dismiss so the dismiss listener
            // does not report a second time.
            kdShowMessageNative(callback, -(which + 1));
            clicked[0] = true;
            i.dismiss();
        };
        final AlertDialog alert = new AlertDialog.Builder(m_Context).create();
        alert.setTitle(title);
        alert.setMessage(message);
        // Dismissal without a button press, for example by back or an outside tap, reports -1.
        alert.setOnDismissListener(i -> {
            if (clicked[0]) {
                return;
            }
            else {
                KDNativeContext.this.kdShowMessageNative(callback, -1);
                clicked[0] = true;
                return;
            }
        });
        // A null or empty array shows a dialog with no buttons, which only dismissal can close.
        // Entries past the third are ignored.
        if (buttons != null) {
            if (buttons.length > 0) {
                alert.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], onButtonClick);
            }
            if (buttons.length > 1) {
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[1], onButtonClick);
            }
            if (buttons.length > 2) {
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[2], onButtonClick);
            }
        }
        alert.show();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (final OnResultListener listener : onResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Runs only for an Activity context, and only when no cutout is cached yet or the
     * configuration passed in is null; otherwise it does nothing.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        final Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        DisplayCutout prevCutout = this.m_DisplayCutout;
        if (prevCutout == null || newConfig == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    this.m_DisplayCutout = insets.getDisplayCutout();
                }
            }
            final DisplayCutout nextCutout = this.m_DisplayCutout;
            DisplayMetrics prevMetrics = KDUtils.getDisplayMetrics(m_Context);
            // Reads the cached metrics, drops the cache, then measures again, so the two values
            // can be compared.
            KDUtils.invalidateDisplayMetrics(m_Context);
            DisplayMetrics nextMetrics = KDUtils.getDisplayMetrics(m_Context);
            // Notifies native code when width or height changed, or when the cutout changed. The
            // identity check treats two nulls or the same object as unchanged, and equals compares
            // distinct objects.
            if (prevMetrics.widthPixels != nextMetrics.widthPixels || prevMetrics.heightPixels != nextMetrics.heightPixels || (nextCutout != prevCutout && (nextCutout == null || !nextCutout.equals(prevCutout)))) {
                kdDisplayChanged();
            }
        }
    }
    
    public void onNewIntent(Activity activity, Intent intent) {
        for (final OnNewIntentListener listener : onNewIntentListeners) {
            listener.onNewIntent(activity, intent);
        }
    }
    
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Every registered callback sees every result; each FuturePermission filters by its own
        // code.
        for (final ActivityCompat.OnRequestPermissionsResultCallback callback : onPermissionsResultListeners) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    AssetFileDescriptor openAssetFd(final String path) throws FileNotFoundException {
        long[] result = new long[2];
        final int fd = kdOpenAssetFd(path, result);
        if (-1 == fd)
            throw new FileNotFoundException("Asset file: " + path);
        // adoptFd gives ownership of the descriptor to the ParcelFileDescriptor, so closing the
        // returned object closes it. A result of -1 becomes FileNotFoundException.
        return new AssetFileDescriptor(ParcelFileDescriptor.adoptFd(fd), result[0], result[1]);
    }
    
    /**
     * Returns null when there is no Activity. Otherwise the request is posted to the main queue,
     * and the returned future completes when the matching result arrives.
     */
    public Future<Integer> promisePermissions(String[] permissions) {
        final Activity activity = getActivity();
        if (activity == null)
            return null;
        final FuturePermission request = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (isDone()) {
                    final FuturePermission self = this;
                    // Removal is posted rather than done at once because
                    // onRequestPermissionsResult is iterating the same set, and removing during
                    // that for-each loop would throw ConcurrentModificationException.
                    dispatchMainQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionsResultListeners.remove(self);
                        }
                    });
                }
            }
        };
        dispatchMainQueue.post(()->requestPermissionsNow(request, activity, permissions));
        return request;
    }
    
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException {
        final Future<Integer> future = promisePermissions(new String[] { permission });
        if (future == null) {
            return false;
        }
        // Blocks for the answer only off the main thread and returns true when it is 0, meaning
        // granted. On the main thread it returns false immediately, although the request has still
        // been posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return 0 == future.get();
        }
        return false;
    }
    
    public void start() {
        // Checked failures from init, such as a missing package or activity record, are rethrown
        // as Error. kdInitNative runs only after every variable has been exported.
        try {
            init();
        }
        catch (Exception e) {
            throw new Error(e);
        }
        kdInitNative();
    }
    
    public void stop()
    {
        kdShutdownNative();
    }
    
    int openContentFd(final String uri, final String mode) throws FileNotFoundException {
        // detachFd hands the raw descriptor to the caller, who becomes responsible for closing it.
        // The mode string is passed to the content resolver unchanged.
        return m_Context.getContentResolver().openFileDescriptor(Uri.parse(uri), mode).detachFd();
    }
    
    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }
    
    void setPrimaryLanguageOverride(String language) {
        KDNativeApplication.setLanguageOverride(m_Context, language);
    }
    
}
