package com.amazon.device.iap;

/** The one switch of the AmazonStandIn store stand-in to paid; it lies among the tests alone. */
public final class AmazonStandInPaid
{
	public static void set(boolean paid)
	{
		AmazonStandIn.paid = paid;
	}
}
