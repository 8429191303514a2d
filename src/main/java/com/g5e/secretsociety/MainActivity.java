/*
 * Main activity that keeps the application context in a static field, starts crash reporting when
 * created and closes it when destroyed.
 */
package com.g5e.secretsociety;

import android.content.Context;
import android.os.Bundle;

import com.g5e.KDNativeActivity;
import com.g5e.crashreport.CrashReporter;

public class MainActivity extends KDNativeActivity {
	private static Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		
		CrashReporter.init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CrashReporter.close();
	}
}
