// Stand-in for the Adjust SDK (attribution service): an event handed to trackEvent.
package com.adjust.sdk;

public class AdjustEvent
{
	public final String eventToken;
	public Double revenue;
	public String currency;
	public String orderId;
	public String deduplicationId;

	public AdjustEvent(String eventToken)
	{
		this.eventToken = eventToken;
	}

	public void setRevenue(double revenue, String currency)
	{
		this.revenue = revenue;
		this.currency = currency;
	}

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public void setDeduplicationId(String deduplicationId)
	{
		this.deduplicationId = deduplicationId;
	}
}
