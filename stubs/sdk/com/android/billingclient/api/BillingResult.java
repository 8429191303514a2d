// Stand-in for Google Play Billing: the store app's billing service can't run here.
package com.android.billingclient.api;

public final class BillingResult {
	private final int code;
	private final String message;

	public BillingResult(int code, String message) { this.code = code; this.message = message; }
	public int getResponseCode() { return code; }
	public String getDebugMessage() { return message; }
}
