// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
	String token;

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder {
		private final AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
		public Builder setPurchaseToken(String token) { p.token = token; return this; }
		public AcknowledgePurchaseParams build() { return p; }
	}
}
