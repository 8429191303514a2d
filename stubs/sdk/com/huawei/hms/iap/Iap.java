// Stand-in for the Huawei HMS IAP SDK (com.huawei.hms.iap): not served; billing. Hands out the client that
// HuaweiStandIn's state answers.
package com.huawei.hms.iap;

import android.app.Activity;

public final class Iap {
	private Iap() {
	}

	public static IapClient getIapClient(Activity activity) {
		return new HuaweiStandIn.Client(activity);
	}
}
