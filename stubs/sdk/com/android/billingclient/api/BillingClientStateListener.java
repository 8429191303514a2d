// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);
	void onBillingServiceDisconnected();
}
