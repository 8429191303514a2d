package com.g5e.xpromo;

import android.app.Activity;

/**
 * What the engine calls on the xpromo listeners it creates.
 */
public interface IActivityListener
{
	void onInitialize(Activity activity);

	void onPurchase(Object objectCounted, String productID, int priceCents, String orderID);

	void onReport(String eventName, String eventType, String[] arguments);

	void onResume();

	void onSuspend();

	void onShutdown();
}
