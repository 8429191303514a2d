// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
	private final int returnCode;
	private final String inAppPurchaseData;

	public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
		this.returnCode = returnCode;
		this.inAppPurchaseData = inAppPurchaseData;
	}

	/** 0 paid, 60000 cancelled, other codes failures. */
	public int getReturnCode() { return returnCode; }
	public String getInAppPurchaseData() { return inAppPurchaseData; }
}
