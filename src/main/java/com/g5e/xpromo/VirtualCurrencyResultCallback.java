/*
 * Receives the virtual-currency outcome of a rewarded video for one offer id and forwards it to
 * native code. Both error callbacks log the cause and send SEL_onFail with no data. onSuccess
 * wraps the currency id and coin delta as a single deal item in nested JSON and sends its text
 * with SEL_onTouch; any throwable while building it falls back to SEL_onFail.
 */
package com.g5e.xpromo;

import android.util.Log;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.VirtualCurrencyCallback;

import org.json.JSONArray;
import org.json.JSONObject;

class VirtualCurrencyResultCallback implements VirtualCurrencyCallback
{
	final FyberBloatware bloatware;
	final String _offerID;
	
	VirtualCurrencyResultCallback(FyberBloatware bloatware, String offerID) {
		this.bloatware = bloatware;
		this._offerID = offerID;
	}
	
	public void onRequestError(RequestError requestError) {
		Log.e(FyberBloatware.LOG_TAG, "VirtualCurrencyCallback.onRequestError: " + requestError);
		bloatware.onOfferEvent(FyberBloatware.SEL_onFail, _offerID, null);
	}

	public void onError(VirtualCurrencyErrorResponse error) {
		Log.e(FyberBloatware.LOG_TAG, "VirtualCurrencyCallback.onError: " + error);
		bloatware.onOfferEvent(FyberBloatware.SEL_onFail, _offerID, null);
	}
			
	@SuppressWarnings("deprecation")
	public void onSuccess(VirtualCurrencyResponse response) {

		try
		{
			// FYBER deal format-of-doom:
			
			final JSONObject dealItem = new JSONObject();
			dealItem.put("item", response.getCurrencyId());
			dealItem.put("qty", response.getDeltaOfCoins());

			final JSONObject dealInerList = new JSONObject();
			dealInerList.put("items", new JSONArray(new JSONObject[] {dealItem}));

			final JSONObject dealObject = new JSONObject();
			dealObject.put("type", "ads_deal");
			dealObject.put("ads_deal", dealInerList);
			
			Log.i(FyberBloatware.LOG_TAG, "VirtualCurrencyCallback.onSuccess: " + dealObject);
			// For currency id "gold" and a delta of 5, the data sent is
			// {"type":"ads_deal","ads_deal":{"items":[{"item":"gold","qty":5}]}}.
			bloatware.onOfferEvent(FyberBloatware.SEL_onTouch, _offerID, dealObject.toString());
		}
		catch (Throwable error)
		{
			Log.e(FyberBloatware.LOG_TAG, "VirtualCurrencyCallback.onSuccess: " + error);
			bloatware.onOfferEvent(FyberBloatware.SEL_onFail, _offerID, null);
		}
	}
}
