/*
 * Checks URLHandler. The VIEW intent that launches the app and one that arrives later each reach
 * the engine's handleOpenURL with their URI, a MAIN intent adds nothing, and links sent after
 * onShutdown are ignored.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class URLHandlerTest
{
	@Test
	public void launchAndLaterLinksReachTheEngineUntilShutdown()
	{
		Engine.reset();
		ActivityController<MainActivity> controller = AdjustBloatwareTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://launch?id=1")));
		// Created by name with the engine context, which was set when the activity started.
		IActivityListener handler = Engine.create("com.g5e.xpromo.URLHandler", Engine.context);
		handler.onInitialize(Engine.<Activity>call(Engine.context, "getActivity"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://later")));
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		handler.onShutdown();
		// Sent after shutdown, so it must not appear among the calls.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("secretsociety://gone")));
		assertEquals(Arrays.asList("secretsociety://launch?id=1", "secretsociety://later"), Engine.calls("handleOpenURL"));
	}
}
