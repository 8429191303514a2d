// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap.entity): not served; billing.
package com.huawei.hms.iap.entity;

/** A catalog entry; tests build them for HuaweiStandIn.catalog. */
public class ProductInfo {
	private final String productId, productName, productDesc, price, currency, subPeriod;
	private final int priceType;

	/** priceType: IapClient.PriceType; subPeriod: e.g. "P1M" for a subscription, else null. */
	public ProductInfo(String productId, int priceType, String productName, String productDesc, String price,
					   String currency, String subPeriod) {
		this.productId = productId;
		this.priceType = priceType;
		this.productName = productName;
		this.productDesc = productDesc;
		this.price = price;
		this.currency = currency;
		this.subPeriod = subPeriod;
	}

	public String getProductId() { return productId; }
	public int getPriceType() { return priceType; }
	public String getProductName() { return productName; }
	public String getProductDesc() { return productDesc; }
	public String getPrice() { return price; }
	public String getCurrency() { return currency; }
	public String getSubPeriod() { return subPeriod; }
}
