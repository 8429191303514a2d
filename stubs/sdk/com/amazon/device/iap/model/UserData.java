// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

public final class UserData {
	private final String userId;

	public UserData(String userId) { this.userId = userId; }
	public String getUserId() { return userId; }
}
