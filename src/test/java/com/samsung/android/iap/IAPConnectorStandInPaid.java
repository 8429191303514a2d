package com.samsung.android.iap;

/** The one switch of the IAPConnectorStandIn store stand-in to paid; it lies among the tests alone. */
public final class IAPConnectorStandInPaid
{
	public static void set(boolean paid)
	{
		IAPConnectorStandIn.paid = paid;
	}
}
