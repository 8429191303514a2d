// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
	private final List<String> inAppPurchaseDataList;
	private final String continuationToken;

	public OwnedPurchasesResult(List<String> inAppPurchaseDataList, String continuationToken) {
		this.inAppPurchaseDataList = inAppPurchaseDataList;
		this.continuationToken = continuationToken;
	}

	public List<String> getInAppPurchaseDataList() { return inAppPurchaseDataList; }
	/** null on the last page. */
	public String getContinuationToken() { return continuationToken; }
}
