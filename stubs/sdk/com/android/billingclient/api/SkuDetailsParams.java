// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	String type;
	List<String> skus;

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder {
		private final SkuDetailsParams p = new SkuDetailsParams();
		public Builder setType(String type) { p.type = type; return this; }
		public Builder setSkusList(List<String> skus) { p.skus = new ArrayList<>(skus); return this; }
		public SkuDetailsParams build() { return p; }
	}
}
