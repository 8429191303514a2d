/*
 * Forwards reports and purchases to the Tune SDK as measured events. onInitialize must run first:
 * it initializes Tune, keeps its instance as the tracker and registers Tune's activity lifecycle
 * callbacks. onReport and onPurchase then build events through CreateTUNEEvent and pass them to
 * that tracker.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.tune.ITune;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.application.TuneActivityLifecycleCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class HasOffersBloatware implements IActivityListener
{
	final String m_apiKey;
	final boolean m_isDebugMode;
	final String m_uniqueDeviceID;
	final Map<String, String> m_reportEventNames;
	
	private ITune m_tracker;
	
	HasOffersBloatware(String apiKey, boolean isDebugMode, String uniqueDeviceID, Map<String, String> reportEventNames)
	{
		m_apiKey = apiKey;
		m_isDebugMode = isDebugMode;
		m_uniqueDeviceID = uniqueDeviceID;
		m_reportEventNames = reportEventNames;		
	}	

	@Override
	public void onInitialize(Activity activity)
	{
		Tune.init(activity, "9850", m_apiKey);

		m_tracker = Tune.getInstance();
		
		Tune.setDebugMode (m_isDebugMode);
		
		activity.getApplication().registerActivityLifecycleCallbacks(new TuneActivityLifecycleCallbacks());
	}

	@Override
	public void onShutdown()
	{
		// After this, onPurchase returns early without measuring anything.
		m_tracker = null;	
	}
	
	@Override
	public void onResume()
	{
	}

	@Override
	public void onSuspend()
	{
	}
	
	@Override
	public void onReport(long elapsedRealtime, String group, String action, String[] parameters)
	{	
		// Only groups mapped to an event name are reported; any other group is dropped, and the
		// action and parameters are not sent.
		String eventName = m_reportEventNames.get(group);
		if(eventName != null)
		{
			m_tracker.measureEvent(CreateTUNEEvent(eventName));
		}
	}

	@Override
	public void onPurchase(Object data, String id, int price, String currency)
	{
		if (m_tracker == null)
			return;

		if (id == null)
			return;

		TuneEvent event = CreateTUNEEvent("purchase");
		// Price arrives in hundredths, so 199 becomes 1.99.
		double unitPrice = price * 0.01d;

		event = event.withRevenue(unitPrice)
			.withCurrencyCode("USD");
		
		// Receipt and signature are attached only when the data is a Bundle.
		if (data != null && data instanceof Bundle)
		{
			Bundle bundle = (Bundle)data;
			String receipt = bundle.getString("INAPP_PURCHASE_DATA");
			String signature = bundle.getString("INAPP_DATA_SIGNATURE");
			event = event.withReceipt(receipt, signature);
		}
		
		List<TuneEventItem> items = new ArrayList<TuneEventItem>();
		// Each purchase is sent as a single item of quantity one at the unit price.
		items.add(new TuneEventItem(id).withUnitPrice(unitPrice).withQuantity(1));
		event = event.withEventItems(items);		

		m_tracker.measureEvent(event);
	}
	
	@Override
	public void onShowOffer(String offer)
	{		
	}
	
	/**
	 * Every event built here carries the unique device ID as attribute 1.
	 */
	protected TuneEvent CreateTUNEEvent(String name)
	{
		return new TuneEvent (name).withAttribute1(m_uniqueDeviceID);
	}	
}
