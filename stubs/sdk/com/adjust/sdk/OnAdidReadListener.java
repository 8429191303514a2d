// Stand-in for the Adjust SDK (attribution service): the reader of the ad id.
package com.adjust.sdk;

public interface OnAdidReadListener
{
	void onAdidRead(String adid);
}
