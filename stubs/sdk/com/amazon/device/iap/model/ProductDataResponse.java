// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus) {
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public Map<String, Product> getProductData() { return productData; }
	public Set<String> getUnavailableSkus() { return unavailableSkus; }
}
