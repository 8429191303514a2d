// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
	private String purchaseToken;

	public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
	public String getPurchaseToken() { return purchaseToken; }
}
