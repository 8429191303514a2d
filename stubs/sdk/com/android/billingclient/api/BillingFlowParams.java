// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

/**
 * SubscriptionUpdateParams keeps only the old purchase token; Play Billing's proration mode setter
 * is absent here.
 */
public final class BillingFlowParams {
	SkuDetails skuDetails;
	String oldToken; // the subscription this purchase replaces

	public static Builder newBuilder() { return new Builder(); }

	public static final class Builder {
		private final BillingFlowParams p = new BillingFlowParams();
		public Builder setSkuDetails(SkuDetails details) { p.skuDetails = details; return this; }
		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) { p.oldToken = params.oldToken; return this; }
		public BillingFlowParams build() { return p; }
	}

	public static final class SubscriptionUpdateParams {
		String oldToken;

		public static Builder newBuilder() { return new Builder(); }

		public static final class Builder {
			private final SubscriptionUpdateParams p = new SubscriptionUpdateParams();
			public Builder setOldSkuPurchaseToken(String token) { p.oldToken = token; return this; }
			public SubscriptionUpdateParams build() { return p; }
		}
	}
}
