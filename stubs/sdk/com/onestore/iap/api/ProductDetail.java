// Stand-in for the ONE store IAP SDK (com.onestore.iap.api): not served; billing. A catalog entry; tests
// build them for OneStoreStandIn.catalog.
package com.onestore.iap.api;

public class ProductDetail {
	private final String productId, type, title, price;

	/** type: an IapEnum.ProductType's getType() (IN_APP or AUTO). */
	public ProductDetail(String productId, String type, String title, String price) {
		this.productId = productId;
		this.type = type;
		this.title = title;
		this.price = price;
	}

	public String getProductId() { return productId; }
	public String getType() { return type; }
	public String getTitle() { return title; }
	public String getPrice() { return price; }
}
