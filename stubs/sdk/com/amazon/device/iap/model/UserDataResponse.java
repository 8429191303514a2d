// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
// The tree's listener only receives it; nothing asks for user data.
package com.amazon.device.iap.model;

public final class UserDataResponse {
	private UserDataResponse() {}
}
