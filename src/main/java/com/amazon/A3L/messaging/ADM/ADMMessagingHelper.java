package com.amazon.A3L.messaging.ADM;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.device.messaging.ADM;

/**
 * Keeps ADM access behind one helper. A device is checked with isADMAvailable before anything here
 * creates an ADM object.
 */
public class ADMMessagingHelper {
    private static final String TAG = "ADMMessagingHelper";
    /**
     * Static, so one ADM object is shared by every helper. It is built from the first context
     * passed, and later contexts are ignored.
     */
    private static ADM admInstance = null;

    /**
     * If no instance exists, create a new one.
     * Otherwise, return the existing one.
     *
     * @param context the Application context
     * @return {@link com.amazon.device.messaging.ADM} an instance of ADM
     */
    public ADM getADMInstance(@NonNull Context context) {
        if (admInstance == null) {
            admInstance = new ADM(context);
        }
        return admInstance;
    }

    /**
     * Helper method to register a receiver for ADM's registration and
     * topic subscription broadcasts.
     * <p>
     * ADM's registration related calls are async; the caller can wait on the
     * returned receiver until data is available.
     *
     * @param context the Application context
     * @return {@link com.amazon.A3L.messaging.ADM.EventReceiver} Event receipt of registration/
     * subscription to be analyzed and then utilized by the caller
     */
    public EventReceiver getRegisteredEventReceiver(Context context) {
        EventReceiver receiver = new EventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.amazon.device.messaging.intent.REGISTRATION");
        // The category limits delivery to registration broadcasts aimed at this package.
        intentFilter.addCategory(context.getPackageName());
        // Only senders holding the ADM SEND permission can reach this receiver. onReceive runs on
        // the main looper, so a thread blocked in awaitAction on the main thread cannot be woken
        // until the wait times out.
        context.registerReceiver(receiver, intentFilter, "com.amazon.device.messaging.permission.SEND", new Handler(Looper.getMainLooper()));
        return receiver;
    }

    /**
     * Helper method to check if the device supports ADM
     *
     * @param context the Application context
     * @return boolean value with true when ADM is supported, otherwise false
     */
    public boolean isADMAvailable(@NonNull Context context) {
        boolean admAvailable = false;
        // Checking for the class first matters because a missing class would throw
        // NoClassDefFoundError. That is an Error, which the RuntimeException catch below would not
        // handle.
        if (isClassAvailable("com.amazon.device.messaging.ADM")) {
            Log.d(TAG, "ADM class available.");
            final ADM adm;
            try {
                adm = new ADM(context);
                admAvailable = adm.isSupported();
            } catch (RuntimeException e) {
                Log.d(TAG, "Failed to call ADM.");
            }
        }
        return admAvailable;
    }

    /**
     * Helper method to determine if a class exists, thus indicating whether ADM is available
     *
     * @param className ClassName to check for existence
     * @return boolean value with true if ADM classes exist, otherwise false
     */
    private boolean isClassAvailable(String className) {
        boolean classExists = false;
        try {
            Class.forName(className);
            classExists = true;

        } catch (ClassNotFoundException e) {
            classExists = false;
        }
        return classExists;
    }

    /**
     * Helper method to inject the message platform type to intent of ADM notification.
     *
     * @param intent {@link Intent}
     * @return {@link Intent}
     */
    public Intent transformADMMessageIntoIntent(@NonNull Intent intent) {
        // The given intent is changed in place and returned. An existing MESSAGE_PLATFORM_TYPE
        // extra is overwritten.
        intent.putExtra("MESSAGE_PLATFORM_TYPE", "ADM_REMOTE_MESSAGE");
        return intent;
    }
}
