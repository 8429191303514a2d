// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
// A catalog entry; tests build them (coinsReward may be null).
package com.amazon.device.iap.model;

public final class Product {
	private final String sku, title, description, price, smallIconUrl;
	private final ProductType type;
	private final CoinsReward coinsReward;

	public Product(String sku, ProductType type, String title, String description, String price, String smallIconUrl,
			CoinsReward coinsReward) {
		this.sku = sku;
		this.type = type;
		this.title = title;
		this.description = description;
		this.price = price;
		this.smallIconUrl = smallIconUrl;
		this.coinsReward = coinsReward;
	}

	public String getSku() { return sku; }
	public ProductType getProductType() { return type; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getPrice() { return price; }
	public String getSmallIconUrl() { return smallIconUrl; }
	public CoinsReward getCoinsReward() { return coinsReward; }
}
