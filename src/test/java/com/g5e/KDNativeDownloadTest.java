/*
 * Tests the engine's downloads against Robolectric's DownloadManager, with a local HTTP server
 * supplying the bytes. The test plays the host's part by hand: it finds the queued request by URL,
 * sets its status and sizes, and copies the server's response into the request's destination. The
 * engine's download object then reports state, byte counts and path from that record, and
 * kdQueryDownload finds a live download again by its exact URL.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.g5e.secretsociety.MainActivity;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;
import engine.StartProgram;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class KDNativeDownloadTest
{
	/**
	 * The body the server sends for any path under /packs/, and what the downloaded file must
	 * contain.
	 */
	private final byte[] m_Data = "level pack 1".getBytes();
	private HttpServer m_Server;
	private String m_Url;
	private String m_Dir;
	private DownloadManager m_Manager;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		MainActivity activity = StartProgram.start(MainActivity.class, null).get();
		m_Manager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
		m_Dir = activity.getExternalFilesDir(null).getPath();
		// Port 0 lets the system pick a free port; m_Url below reads the chosen one back.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/packs/", exchange -> {
			exchange.sendResponseHeaders(200, m_Data.length);
			exchange.getResponseBody().write(m_Data);
			exchange.close();
		});
		m_Server.start();
		m_Url = "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/packs/level1.pak";
	}

	@After
	public void tearDown()
	{
		m_Server.stop(0);
	}

	/** The host's record of the download of url. */
	private ShadowDownloadManager.ShadowRequest hostRequest(String url)
	{
		// Scans every row of the manager's query for the first whose URI equals url, and returns
		// the shadow of the request stored under that row's id; null when none matches.
		try (Cursor c = m_Manager.query(new DownloadManager.Query()))
		{
			while (c.moveToNext())
				if (url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))))
					return shadowOf(shadowOf(m_Manager).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
		}
		return null;
	}

	@Test
	public void engineFollowsADownloadToItsFileAndFindsItAgainByUrl() throws Exception
	{
		// The false argument leaves the download free to use any network, as the wifi test below
		// shows.
		Object download = Engine.call(Engine.context, "kdCreateDownload", m_Url, m_Dir, false);

		// the host fetches the file from the server into the request's destination
		ShadowDownloadManager.ShadowRequest host = hostRequest(m_Url);
		host.setStatus(DownloadManager.STATUS_RUNNING);
		// Fetches from the request's own URI, so the bytes arrive only if the engine passed the
		// right URL to the manager.
		try (InputStream in = new URL(host.getUri().toString()).openStream())
		{
			host.setTotalSize(m_Data.length);
			assertEquals(DownloadManager.STATUS_RUNNING, (int)Engine.call(download, "getState"));
			// Before anything is copied the engine reports zero bytes, while the total comes from
			// the size set on the host record.
			assertEquals(0L, (long)Engine.call(download, "getBytesSoFar"));
			assertEquals((long)m_Data.length, (long)Engine.call(download, "getTotalBytes"));
			// Files.copy returns the number of bytes written, which becomes the host's
			// bytes-so-far, here the 12 bytes of m_Data.
			host.setBytesSoFar(Files.copy(in, new File(host.getDestination().getPath()).toPath()));
		}
		host.setStatus(DownloadManager.STATUS_SUCCESSFUL);

		assertEquals(DownloadManager.STATUS_SUCCESSFUL, (int)Engine.call(download, "getState"));
		assertEquals((long)m_Data.length, (long)Engine.call(download, "getBytesSoFar"));
		String path = Engine.call(download, "getPath");
		// The file name is the URL's last segment, level1.pak, placed in the directory the engine
		// passed.
		assertEquals(new File(m_Dir, "level1.pak").getPath(), path);
		assertArrayEquals(m_Data, Files.readAllBytes(new File(path).toPath()));

		// A second lookup by the same URL must find this download again and report the same path
		// and state.
		Object found = Engine.call(Engine.context, "kdQueryDownload", m_Url);
		assertEquals(path, Engine.call(found, "getPath"));
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, (int)Engine.call(found, "getState"));
	}

	@Test
	public void requestGoesIntoTheDirOverWifiOnlyWhenAsked()
	{
		String other = m_Url.replace("level1", "level2");
		Engine.call(Engine.context, "kdCreateDownload", m_Url, m_Dir, true);
		Engine.call(Engine.context, "kdCreateDownload", other, m_Dir + "/sub", false);

		// Asking for wifi only restricts the request to NETWORK_WIFI; otherwise the allowed types
		// stay ~0, every bit set.
		assertEquals(DownloadManager.Request.NETWORK_WIFI, hostRequest(m_Url).getAllowedNetworkTypes());
		assertEquals(~0, hostRequest(other).getAllowedNetworkTypes());
		// A subdirectory argument is kept: the destination is m_Dir/sub/level2.pak.
		assertEquals(new File(m_Dir, "sub/level2.pak").getPath(), hostRequest(other).getDestination().getPath());
	}

	@Test
	public void queryFindsOnlyALiveDownloadOfThatUrl()
	{
		String other = m_Url.replace("level1", "level2");
		Object first = Engine.call(Engine.context, "kdCreateDownload", m_Url, m_Dir, false);
		Engine.call(Engine.context, "kdCreateDownload", other, m_Dir, false);

		assertEquals(new File(m_Dir, "level2.pak").getPath(), Engine.call(Engine.call(Engine.context, "kdQueryDownload", other), "getPath"));
		// Lookup is by exact URL, so adding a query string finds nothing.
		assertNull(Engine.call(Engine.context, "kdQueryDownload", m_Url + "?v=2"));

		// After cancel, the URL no longer finds a download, and the old object reports state 0,
		// total −1 and no path.
		Engine.call(first, "cancel");
		assertNull(Engine.call(Engine.context, "kdQueryDownload", m_Url));
		assertEquals(0, (int)Engine.call(first, "getState"));
		assertEquals(-1L, (long)Engine.call(first, "getTotalBytes"));
		assertNull(Engine.call(first, "getPath"));
	}
}
