/*
 * Routes a failed task and its request to KDStore.onConsumeFailure; the shown code attaches it
 * only to consume tasks.
 */
package com.g5e.huawei;

import com.huawei.hmf.tasks.OnFailureListener;

final public class RequestFailureListener implements OnFailureListener {
	public RequestFailureListener(KDStore store, KDStore.RequestImpl request) {
		this.store = store;
		this.request = request;
	}
	public final KDStore store;
	public final KDStore.RequestImpl request;

	@Override
	public void onFailure(Exception e) {
		store.onConsumeFailure(request, e);
	}
}
