/*
 * Carries the store and request for a purchase or restore; KDStore creates one per BeginPurchase
 * or RestorePurchases call.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnCompletionListener;

public final class PurchaseCompletionListener implements OnCompletionListener {
    public final KDStore.RequestImpl request;
    public final KDStore store;

    public PurchaseCompletionListener(KDStore store, KDStore.RequestImpl request) {
        this.store = store;
        this.request = request;
    }
}
