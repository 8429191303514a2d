/*
 * Checks IsolatedHelperService, which reports package uninstalls and exposes an IHelperService
 * binder for reading the playground JSON and sending reports. A package-fully-removed broadcast
 * schedules a job under JOB_ID for the service, and onHandleWork then builds one uninstall line
 * from the removed package, this package and the id in the playground JSON and sends it through
 * sendReport. The binder is exercised both locally and, through remote, as another process would
 * see it, with each call marshalled in parcels; ShadowIsolatedHelperService.playground sets the
 * JSON that getPlaygroundJson returns.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import engine.Engine;
import engine.ShadowIsolatedHelperService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IsolatedHelperServiceTest
{
	/**
	 * The only action onHandleWork turns into a report; other actions send nothing.
	 */
	static final String REMOVED = "android.intent.action.PACKAGE_FULLY_REMOVED";
	IsolatedHelperService service;
	IBinder binder;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		PushNotificationServiceTest.start(new Intent(Intent.ACTION_MAIN), false);
		service = Robolectric.buildService(IsolatedHelperService.class).create().get();
		// Binding with the interface's name as action gives the helper binder, and a bare intent
		// gives a different binder.
		binder = service.onBind(new Intent(IHelperService.class.getName()));
	}

	/** The binder as another process sees it: no local interface, calls marshalled through transact. */
	IHelperService remote(boolean answers)
	{
		// A new Binder has no local interface, so asInterface returns a proxy that marshals each
		// call, and transact forwards it to the service's binder; with answers false transact
		// returns false, as if the remote had failed.
		return IHelperService.Stub.asInterface(new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException
			{
				return answers && binder.transact(code, data, reply, flags);
			}
		});
	}

	@Test
	public void uninstallWorkSendsTheEventWithTheEnginesPlayground() throws Exception
	{
		JobScheduler jobs = (JobScheduler)RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// No job is pending before the broadcast.
		assertNull(jobs.getPendingJob(IsolatedHelperService.JOB_ID));
		Intent work = new Intent(REMOVED, Uri.parse("package:com.example.other"));
		RuntimeEnvironment.getApplication().sendBroadcast(work); // Android's, when another package is removed
		shadowOf(Looper.getMainLooper()).idle();
		JobInfo job = jobs.getPendingJob(IsolatedHelperService.JOB_ID);
		assertEquals(IsolatedHelperService.class.getName(), job.getService().getClassName());

		// By this point the setup has left exactly one nativeCreate record.
		assertEquals(1, Engine.calls("nativeCreate").size());
		ShadowIsolatedHelperService.playground = "{\"id\":\"pg-7\"}";
		Engine.call(service, "onHandleWork", work); // the job scheduler hands the service its work
		List<String> reports = Engine.calls("sendReport");
		assertEquals(1, reports.size());
		String report = Engine.calls.get(Engine.calls.size() - 1);
		// The line goes to the com.g5e.uninstalltracker channel: a bracketed GMT timestamp, then
		// uninstall_android with the removed package, this package and the playground id, ending
		// in a newline.
		assertTrue(report, report.matches("sendReport com\\.g5e\\.uninstalltracker \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GMT\\] "
			+ "uninstall_android\\('com\\.example\\.other', 'com\\.g5e\\.secretsociety', 'pg-7'\\)\\n"));
	}

	@Test
	public void otherWorkSendsNothingAndABadPlaygroundLeavesTheIdEmpty()
	{
		ShadowIsolatedHelperService.playground = "not json";
		// An added package is not an uninstall, so nothing is sent.
		Engine.call(service, "onHandleWork", new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b")));
		assertTrue(Engine.calls("sendReport").isEmpty());
		Engine.call(service, "onHandleWork", new Intent(REMOVED, Uri.parse("package:a.b")));
		// When the playground is not JSON the id is left empty and the report is still sent.
		assertTrue(Engine.calls("sendReport").get(0).endsWith("uninstall_android('a.b', 'com.g5e.secretsociety', '')"));
	}

	@Test
	public void bindingWithTheActionGivesTheHelperWhoseProxyMarshalsBothCalls() throws Exception
	{
		// Locally asInterface returns the binder itself, with no proxy.
		assertSame(binder, IHelperService.Stub.asInterface(binder));
		assertNotSame(binder, service.onBind(new Intent()));
		ShadowIsolatedHelperService.playground = "{\"id\":\"p\"}";
		IHelperService proxy = remote(true);
		assertEquals("{\"id\":\"p\"}", proxy.getPlaygroundJson());
		assertTrue(proxy.sendReport("channel", "line"));
		// The report sent through the proxy reaches the engine's sendReport with both arguments,
		// and true comes back to the caller.
		assertEquals(List.of("channel line"), Engine.calls("sendReport"));
	}

	@Test
	public void aParcelWithAnotherInterfaceTokenIsRefused() throws Exception
	{
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		// A parcel headed by another interface token must be rejected.
		data.writeInterfaceToken("other.Interface");
		try
		{
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException(); // the host hands a refusal back in the reply
			fail();
		}
		catch (SecurityException expected)
		{
		}
		// The refused call never reaches the playground lookup.
		assertTrue(Engine.calls("getPlaygroundJson").isEmpty());
	}

	@Test
	public void aDefaultImplementationAnswersWhenTheRemoteDoesNot() throws Exception
	{
		// sDefaultImpl is static on the proxy class, so the finally block sets it back to null for
		// later tests.
		Field impl = Class.forName("com.g5e.xpromo.IHelperService$Stub$Proxy").getField("sDefaultImpl");
		try
		{
			// Setting null is refused and returns false.
			assertFalse(IHelperService.Stub.setDefaultImpl(null));
			assertTrue(IHelperService.Stub.setDefaultImpl(new IHelperService.Default()
			{
				@Override
				public String getPlaygroundJson()
				{
					return "default";
				}
			}));
			assertEquals("default", remote(false).getPlaygroundJson());
			// The anonymous default overrides only getPlaygroundJson, so sendReport comes from
			// IHelperService.Default and returns false.
			assertFalse(remote(false).sendReport("c", "d"));
			try
			{
				// A default can be set only once; a second one throws IllegalStateException.
				IHelperService.Stub.setDefaultImpl(new IHelperService.Default());
				fail();
			}
			catch (IllegalStateException expected)
			{
			}
		}
		finally
		{
			impl.set(null, null);
		}
	}
}
