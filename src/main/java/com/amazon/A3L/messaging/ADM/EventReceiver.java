package com.amazon.A3L.messaging.ADM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class to capture the receipt of registration and subscription response from ADM
 *
 */
public class EventReceiver extends BroadcastReceiver {
    /**
     * The amount of time to wait for the fetch request to complete.
     */
    private static final long TIMEOUT_MS = 60 * 1000;

    /**
     * Each broadcast sets at most one of these fields. Values from earlier broadcasts stay, since
     * nothing here clears them.
     */
    private String registrationToken;
    private String topic;
    private String error;
    private boolean received;

    /**
     * Constructor
     */
    public EventReceiver() {
    }

    /**
     * Halts the current thread and blocks until onReceive notifies this lock object has been set,
     * unless a broadcast has already been received
     */
    public void awaitAction() throws InterruptedException {
        // Returns at once when a broadcast came first, else on notifyAll or after TIMEOUT_MS
        // (60 * 1000 = 60000 ms), with no signal of which happened. Callers read the fields to find out.
        synchronized (this) {
            if (!received)
                wait(TIMEOUT_MS);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no extras or another action set nothing, but they still wake the waiter
        // below.
        if (intent != null
                && intent.getExtras() != null
                && "com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {

            // Subscription vs Registration process are identified by the "Subscription" extra
            if (intent.hasExtra("Subscription")) {
                handleTopicSubscriptionEvent(intent);
            } else {
                handleRegistrationEvent(intent);
            }
        }

        // Only ordered broadcasts carry a result code back to the sender.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
        // Notify waiter that broadcast received.
        synchronized (this) {
            // Wakes every thread waiting on this receiver, not just one.
            received = true;
            notifyAll();
        }
    }

    /**
     * Handle a Registration event
     *
     * @param intent {@link Intent}
     */
    private void handleRegistrationEvent(Intent intent) {
        // An "error" extra wins even when "registration_id" is also present.
        if (intent.getExtras().containsKey("error")) {
            handleADMError(intent, "DeviceRegistration");
        } else if (intent.getExtras().containsKey("registration_id")) {
            registrationToken = intent.getStringExtra("registration_id");
        } else {
            // A reply carrying neither an error nor a registration id is recorded as
            // SERVICE_NOT_AVAILABLE.
            error = "SERVICE_NOT_AVAILABLE";
            Log.e("DeviceRegistration", String.format("ADM Error %s ", "SERVICE_NOT_AVAILABLE"));
        }
    }

    /**
     * Handle a Topic Subscription/Unsubscription event
     *
     * @param intent {@link Intent}
     */
    private void handleTopicSubscriptionEvent(Intent intent) {
        // A "Subscription" value that is not a boolean falls back to true, so it counts as a
        // subscribe.
        String process = intent.getBooleanExtra("Subscription", true) ?
                "SubscribeToTopic" :
                "UnsubscribeFromTopic";

        if (intent.getExtras().containsKey("error")) {
            handleADMError(intent, process);
        } else if (intent.getExtras().containsKey("topic")) {
            topic = intent.getStringExtra("topic");
        } else {
            error = "SERVICE_NOT_AVAILABLE";
            Log.e(process, String.format("ADM Error %s ", "SERVICE_NOT_AVAILABLE"));
        }
    }

    /**
     * Handle an ADM Error event
     *
     * @param intent  {@link Intent}
     * @param process {@link String}
     */
    private void handleADMError(Intent intent, String process) {
        String errorCode = intent.getExtras().getString("error");
        // The description is only logged. Without it the code is stored and nothing is logged.
        if (intent.hasExtra("error_description")) {
            String errorDescription = intent.getStringExtra("error_description");
            Log.e(process, String.format("ADM Error %s - %s", errorCode, errorDescription));
        }
        error = errorCode;
    }

    public String getError() {
        return error;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public String getTopic() {
        return topic;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
