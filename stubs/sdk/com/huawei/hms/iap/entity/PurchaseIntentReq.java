// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
	private String productId;
	private int priceType;

	public void setProductId(String productId) { this.productId = productId; }
	public String getProductId() { return productId; }
	public void setPriceType(int priceType) { this.priceType = priceType; }
	public int getPriceType() { return priceType; }
}
