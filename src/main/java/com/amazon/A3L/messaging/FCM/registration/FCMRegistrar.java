/*
 * Fetches the FCM registration token asynchronously and reports it through an OnInitCallback using
 * DeviceRegistrar.sendCallBackResponse. A successful fetch sends "SUCCESS" with the token; a
 * failed one sends "FAIL" with a message and an exception. getToken returns the raw token Task for
 * callers that handle completion themselves.
 */
package com.amazon.A3L.messaging.FCM.registration;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.A3L.messaging.exception.RegistrationException;
import com.amazon.A3L.messaging.registration.DeviceRegistrar;
import com.amazon.A3L.messaging.registration.OnInitCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMRegistrar {

    private static final String TAG = "FCMMessagingHelper";

    public void registerDevice(@NonNull OnInitCallback onInitCallback){

        Task<String> fcmToken = FirebaseMessaging.getInstance().getToken();

        // The listener runs once the token Task completes, whether it succeeded or failed.
        fcmToken.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    // When the failed Task carries no exception, a RegistrationException is
                    // supplied, so the failure callback always receives a non-null exception.
                    if(task.getException() != null){
                    deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL",
                            task.getException().getMessage(),
                            task.getException(), null);
                    }else{
                        deviceRegistrar.sendCallBackResponse(onInitCallback, "FAIL",
                                "Unknown error occurred",
                                new RegistrationException("Unknown error occurred"), null);
                    }
                    // Stops here so a failed fetch never also reports success.
                    return;
                }
                // Success passes the token as the last argument, with null message and exception.
                deviceRegistrar.sendCallBackResponse(onInitCallback, "SUCCESS", null, null, task.getResult());
            }
        });
    }

    /**
     * No callback is involved; the caller observes the Task directly.
     */
    public Task<String> getToken(){
        return FirebaseMessaging.getInstance().getToken();
    }
}
