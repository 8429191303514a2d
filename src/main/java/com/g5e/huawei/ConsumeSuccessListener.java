/*
 * Forwards a successful consume task back to KDStore.onConsumeResult, carrying the request whose
 * receipt is then dropped from the stored unfinished purchases.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;

final public class ConsumeSuccessListener implements OnSuccessListener<ConsumeOwnedPurchaseResult> {
	public ConsumeSuccessListener(KDStore store, KDStore.RequestImpl request) {
		this.store = store;
		this.request = request;
	}
	public final KDStore store;
	public final KDStore.RequestImpl request;

	@Override
	public void onSuccess(ConsumeOwnedPurchaseResult result) {
		store.onConsumeResult(request, result);
	}
}
