package com.onestore.iap.api;

/** The one switch of the OneStoreStandIn store stand-in to paid; it lies among the tests alone. */
public final class OneStoreStandInPaid
{
	public static void set(boolean paid)
	{
		OneStoreStandIn.paid = paid;
	}
}
