/*
 * Application class that installs MultiDex right after the base context is attached, so classes in
 * secondary dex files can load.
 */
package com.g5e.secretsociety;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.g5e.KDNativeApplication;

public class Application extends KDNativeApplication {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
