// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

/** Identifies one PurchasingService call; compared by identity. */
public final class RequestId {
	private static int next;
	private final String id = "request-" + ++next;

	@Override
	public String toString() { return id; }
}
