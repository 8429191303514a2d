// Stand-in for the ONE store IAP SDK (com.onestore.iap.api): not served; billing. Result codes of the calls.
package com.onestore.iap.api;

public enum IapResult {
	RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE, RESULT_ITEM_ALREADY_OWNED, RESULT_ITEM_NOT_OWNED
}
