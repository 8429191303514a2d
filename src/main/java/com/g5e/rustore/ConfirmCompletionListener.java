/*
 * Holds the consumer that receives the result code of a two-step purchase confirmation from
 * KDStore.FinishPurchaseAsync.
 */
package com.g5e.rustore;

import androidx.core.util.Consumer;

import ru.rustore.sdk.core.tasks.OnCompletionListener;

public final class ConfirmCompletionListener implements OnCompletionListener {
    public final Consumer consumer;

    public ConfirmCompletionListener(Consumer consumer) {
        this.consumer = consumer;
    }
}
