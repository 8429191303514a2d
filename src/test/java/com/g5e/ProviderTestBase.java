package com.g5e;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the program and drives a store provider as the engine does, through KDNativeStore. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTestBase
{
	static final long HANDLE = 7;
	MainActivity activity;
	KDNativeStore store;

	@Before
	public void startProgram()
	{
		Engine.reset();
		activity = StartProgram.start(MainActivity.class, null).get();
		idle();
	}

	/** The store kdCreateStore builds when the package name names the provider's store. */
	KDNativeStore open(Class<?> provider) throws Exception
	{
		store = Engine.call(KDNativeStoreTest.buildContext("com.g5e.secretsociety." + provider.getPackage().getName().substring(8)), "kdCreateStore", HANDLE, "key");
		activity = Engine.call(Engine.context, "getActivity");
		return store;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits (running the main looper) for work the provider does on its own threads. */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i)
		{
			idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	interface Call
	{
		void run() throws Exception;
	}

	/** The KD error the call throws, 0 when it returns. */
	static int error(Call call) throws Exception
	{
		try
		{
			call.run();
			return 0;
		}
		catch (KDNativeError e)
		{
			return e.getError();
		}
	}

	int productError(String id) throws Exception
	{
		return error(() -> Engine.call(store, "getProduct", id));
	}

	/** Polls the product as the engine does until it is no longer loading (5): 0 when it is there. */
	int settle(String id) throws Exception
	{
		int e = 5;
		for (int i = 0; i < 1000 && (e = productError(id)) == 5; ++i)
		{
			idle();
			Thread.sleep(10);
		}
		return e;
	}

	KDNativeStore.Product product(String id) throws Exception
	{
		settle(id);
		return Engine.call(store, "getProduct", id);
	}

	/** Begins a purchase and lets the store's payment screen answer it (screen: the stand-in's answer). */
	KDNativeStore.Request buy(String id, Function<Intent, Instrumentation.ActivityResult> screen) throws Exception
	{
		KDNativeStore.Request request = Engine.call(store, "beginPurchase", product(id));
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		Instrumentation.ActivityResult result = screen.apply(intent);
		shadowOf(activity).receiveResult(intent, result.getResultCode(), result.getResultData());
		return request;
	}

	static String state(String productID, int state)
	{
		return HANDLE + " " + productID + " " + state;
	}
}
