// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
	private final Status status;

	public PurchaseIntentResult(Status status) {
		this.status = status;
	}

	/** Its resolution is the payment screen. */
	public Status getStatus() { return status; }
}
