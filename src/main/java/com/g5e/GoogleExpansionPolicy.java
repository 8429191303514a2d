/*
 * Implements IExpansionPolicy with the Play licensing library. An APKExpansionPolicy holds the
 * expansion URLs and sizes from the license response; it is reset when this object is built. A
 * LicenseChecker built around that policy performs checkAccess. The getters read only the first
 * expansion entry and return null or 0 when the response listed none.
 */
package com.g5e;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import org.json.JSONObject;

class GoogleExpansionPolicy implements IExpansionPolicy
{
	private static final byte[] salt = new byte[] {};

	final LicenseChecker licenseChecker;
	final APKExpansionPolicy apkPolicy;

	public GoogleExpansionPolicy(Context context)
	{
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		apkPolicy = new APKExpansionPolicy(context, new AESObfuscator(salt, context.getPackageName(), deviceId));
		apkPolicy.resetPolicy();
		String gPublicKey= null;
		try
		{
			// The public key comes from a JSON string in the application meta-data entry named
			// after the package plus .STORE_CONFIG, field RSA_KEY. A missing bundle, entry or
			// field, or any parse error, leaves the key empty.
			Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(bundle != null)
			{
				Object obj = bundle.get(context.getPackageName()+".STORE_CONFIG");
				if(obj != null)
				{
					JSONObject json = new JSONObject(obj.toString());
					gPublicKey = json.getString("RSA_KEY");
					if(gPublicKey==null) gPublicKey="";
				}
				else
				{
					gPublicKey="";
				}
			}
			else
			{
				gPublicKey="";
			}
		}
		catch(Throwable e)
		{
			gPublicKey="";
		}
		licenseChecker = new LicenseChecker(context, apkPolicy, gPublicKey);
	}

	@Override
	public void checkAccess(LicenseCheckerCallback callback)
	{
		licenseChecker.checkAccess(callback);
	}

	@Override
	public String getExpansionURL()
	{
		return apkPolicy.getExpansionURLCount()!=0?apkPolicy.getExpansionURL(0):null;
	}

	@Override
	public long getExpansionFileSize()
	{
		return apkPolicy.getExpansionURLCount()!=0?apkPolicy.getExpansionFileSize(0):0;
	}
}
