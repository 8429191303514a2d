package com.huawei.hms.iap;

/** The one switch of the HuaweiStandIn store stand-in to paid; it lies among the tests alone. */
public final class HuaweiStandInPaid
{
	public static void set(boolean paid)
	{
		HuaweiStandIn.paid = paid;
	}
}
