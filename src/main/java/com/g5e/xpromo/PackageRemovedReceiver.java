package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the helper service each package removal that the manifest's filter lets through. */
public class PackageRemovedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		IsolatedHelperService.enqueueWork(context, intent);
	}
}
