/*
 * Performs ADM topic subscription and unsubscription off the caller's thread and reports the
 * outcome as a Play Services Task. Each public method hands a blocking private method to getTask,
 * which runs it on a fresh single-thread executor and completes the Task with null or with the
 * thrown exception. The blocking methods get the ADM instance and a receiver from the shared
 * helper, send the request, wait on the receiver, unregister it, then turn a reported error or a
 * missing topic into an exception.
 */
package com.amazon.A3L.messaging.ADM.topicsubscription;

import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.A3L.messaging.ADM.ADMMessagingHelper;
import com.amazon.A3L.messaging.ADM.EventReceiver;
import com.amazon.A3L.messaging.exception.TopicSubscriptionException;
import com.amazon.A3L.messaging.exception.TopicUnsubscriptionException;
import com.amazon.device.messaging.ADM;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ADMTopicSubscriber {

    private static final String TAG = "ADMTopicSubscriber";

    private final ADMMessagingHelper admMessagingHelper = new ADMMessagingHelper();

    private Task<Void> getTask(Runnable runnable){
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        // A new executor is created per call; shutdown in the finally still lets the already
        // queued job run, after which the thread ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
            executorService.execute(() -> {
                try {
                    runnable.run();
                    taskCompletionSource.setResult(null);
                } catch (Exception e) {
                    // Any exception from the job, including the subscription exceptions thrown
                    // below, becomes the Task's failure.
                    taskCompletionSource.setException(e);
                }
            });
            return taskCompletionSource.getTask();
        } finally {
            executorService.shutdown();
        }
    }

    private void subscribe(@NonNull final Context context, @NonNull final String topicName) {
        final ADM admInstance = admMessagingHelper.getADMInstance(context);
        // The receiver is obtained before the request is sent.
        final EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(context);

        admInstance.subscribeToTopic(topicName);

        try {
            // Blocks the worker thread; on interruption the interrupt flag is restored before
            // failing.
            receiver.awaitAction();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TopicSubscriptionException("ADM Topic subscription interrupted");
        } finally {
            // Runs on every path, including interruption, so the receiver is unregistered exactly
            // once per call.
            context.unregisterReceiver(receiver);
        }
        // The error is checked first, so a reported error wins over the time-out message.
        if (receiver.getError() != null) {
            throw new TopicSubscriptionException(receiver.getError());
        }

        // No error and no topic is treated as a time-out.
        if (receiver.getTopic() == null) {
            throw new TopicSubscriptionException("Topic Subscription time out");
        }
    }

    private void unsubscribe(@NonNull final Context context, @NonNull final String topicName) {
        final ADM admInstance = admMessagingHelper.getADMInstance(context);
        final EventReceiver receiver = admMessagingHelper.getRegisteredEventReceiver(context);

        admInstance.unsubscribeFromTopic(topicName);

        try {
            // Same wait, cleanup and result checks as subscribe, with unsubscription exceptions.
            receiver.awaitAction();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TopicUnsubscriptionException("ADM Topic unsubscription interrupted");
        } finally {
            context.unregisterReceiver(receiver);
        }
        if (receiver.getError() != null) {
            throw new TopicUnsubscriptionException(receiver.getError());
        }

        if (receiver.getTopic() == null) {
            throw new TopicUnsubscriptionException("Topic Unsubscription time out");
        }

    }

    public Task<Void> subscribeToTopic(Context context, String topicName){
        // Returns at once; completion arrives through the Task.
        return getTask(() -> subscribe(context,topicName));
    }

    public Task<Void> unsubscribeFromTopic(Context context, String topicName){
        return getTask(() -> unsubscribe(context,topicName));
    }

}
