package com.android.billingclient.api;

/** The one switch of the BillingStandIn store stand-in to paid; it lies among the tests alone. */
public final class BillingStandInPaid
{
	public static void set(boolean paid)
	{
		BillingStandIn.paid = paid;
	}
}
