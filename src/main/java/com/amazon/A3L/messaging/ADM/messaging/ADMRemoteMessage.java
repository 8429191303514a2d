package com.amazon.A3L.messaging.ADM.messaging;

import android.os.Bundle;

import com.amazon.A3L.messaging.Notification;

import java.util.Map;

/**
 * An ADM message split into its data section and its notification section.
 */
public class ADMRemoteMessage {
    /**
     * Both sections are computed once, when the builder is constructed from the bundle.
     */
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * private constructor
     */
    private ADMRemoteMessage(final ADMRemoteMessageBuilder builder) {
        this.data = builder.data;
        this.notification = builder.notification;
    }

    /**
     * Getter for data section of ADM message.
     *
     * @return data
     */
    public Map<String, String> getData() {
        // Returns the stored map itself, so any change by a caller is seen by every reader of this
        // message.
        return data;
    }

    /**
     * Getter for notification section of ADM message.
     *
     * @return notification
     */
    public Notification getNotification() {
        // Null when the bundle carried no "a3l.notification." key.
        return notification;
    }


    /**
     * Builder for building ADMRemoteMessage
     * Data is immutable so no setters for data.
     */
    public static class ADMRemoteMessageBuilder {
        private final Map<String, String> data;
        private final Notification notification;

        public ADMRemoteMessageBuilder(final Bundle bundle) {
            this.data = ADMMessageExtractor.extractDataMessage(bundle);
            // Both read the same bundle. "a3l." keys end up only in the notification, never in
            // data.
            this.notification = ADMMessageExtractor.extractNotification(bundle);
        }

        /**
         * Method to build ADMRemoteMessage
         *
         * @return ADMRemoteMessage
         */
        public ADMRemoteMessage build() {
            return new ADMRemoteMessage(this);
        }
    }
}
