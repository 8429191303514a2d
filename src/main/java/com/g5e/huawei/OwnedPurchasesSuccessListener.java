/*
 * Carries a restore request and the price type being queried into an owned-purchases task, so
 * KDStore.onOwnedPurchasesResult knows which type each page belongs to and where to continue.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

final public class OwnedPurchasesSuccessListener implements OnSuccessListener<OwnedPurchasesResult> {
	public OwnedPurchasesSuccessListener(KDStore store, KDStore.RequestImpl request, int priceType) {
		this.store = store;
		this.request = request;
		this.priceType = priceType;
	}
	public final KDStore store;
	public final KDStore.RequestImpl request;
	public final int priceType;

	@Override
	public void onSuccess(OwnedPurchasesResult result) {
		store.onOwnedPurchasesResult(request, priceType, result);
	}
}
