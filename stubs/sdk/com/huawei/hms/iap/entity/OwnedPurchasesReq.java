// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
	private int priceType;
	private String continuationToken;

	public void setPriceType(int priceType) { this.priceType = priceType; }
	public int getPriceType() { return priceType; }
	public void setContinuationToken(String continuationToken) { this.continuationToken = continuationToken; }
	public String getContinuationToken() { return continuationToken; }
}
