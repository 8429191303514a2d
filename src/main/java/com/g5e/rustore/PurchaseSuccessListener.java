/*
 * Holds the request that a successful purchase result belongs to; KDStore creates one per
 * BeginPurchase.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnSuccessListener;

public final class PurchaseSuccessListener implements OnSuccessListener {
    public final KDStore.RequestImpl request;

    public PurchaseSuccessListener(KDStore.RequestImpl request) {
        this.request = request;
    }
}
