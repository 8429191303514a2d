/*
 * Carries the store and product id for one product fetch, created by KDStore.GetProduct alongside
 * its pending-request mark.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnCompletionListener;

public final class ProductRequestCompletionListener implements OnCompletionListener {
    public final String productId;
    public final KDStore store;

    public ProductRequestCompletionListener(KDStore store, String productId) {
        this.store = store;
        this.productId = productId;
    }
}
