// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
