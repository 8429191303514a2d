/*
 * Wraps one DownloadManager entry by its id. create enqueues a request that saves into dir, and
 * query finds an existing entry whose URI equals the URL exactly. Each getter queries the system
 * again for that single row, so no cursor is kept between calls. When the row has gone, the
 * getters return 0, -1 or null instead of failing.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * A file download through the system's DownloadManager; the engine polls its state.
 */
public class KDNativeDownload
{
	private final DownloadManager m_Manager;
	private final long m_Id;

	private KDNativeDownload(DownloadManager manager, long id)
	{
		m_Manager = manager;
		m_Id = id;
	}

	static KDNativeDownload create(KDNativeContext context, String url, String dir, boolean wifi)
	{
		DownloadManager manager = (DownloadManager)context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request req = new DownloadManager.Request(uri);
		// The file name is the URL's last path segment, so a URL whose path ends in /a/pack.zip
		// with dir /data/x is saved as /data/x/pack.zip.
		req.setDestinationUri(Uri.fromFile(new File(dir, uri.getLastPathSegment())));
		if (wifi)
			req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		return new KDNativeDownload(manager, manager.enqueue(req));
	}

	/**
	 * The download already made for url, or null when there is none.
	 */
	static KDNativeDownload query(KDNativeContext context, String url)
	{
		DownloadManager manager = (DownloadManager)context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		try (Cursor c = manager.query(new DownloadManager.Query()))
		{
			// Scans every download the system lists, not only ones made here, and stops at the
			// first whose COLUMN_URI equals url. A null cursor skips the loop, and the method
			// returns null.
			while (c != null && c.moveToNext())
			{
				if (url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))))
					return new KDNativeDownload(manager, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
		}
		return null;
	}

	private Cursor row()
	{
		// Returns a cursor already on this id's row, or null when there is no cursor or no row, so
		// callers only need a null check before reading columns.
		Cursor c = m_Manager.query(new DownloadManager.Query().setFilterById(m_Id));
		if (c != null && !c.moveToFirst())
		{
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * DownloadManager.STATUS_*, or 0 when the download is gone.
	 */
	int getState()
	{
		try (Cursor c = row())
		{
			return c != null ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : 0;
		}
	}

	long getBytesSoFar()
	{
		try (Cursor c = row())
		{
			return c != null ? c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) : 0;
		}
	}

	long getTotalBytes()
	{
		try (Cursor c = row())
		{
			// Returns -1, not 0, when the row is gone, which matches the -1 the column holds
			// before the size is known.
			return c != null ? c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) : -1;
		}
	}

	String getPath()
	{
		try (Cursor c = row())
		{
			String uri = c != null ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
			return uri != null ? Uri.parse(uri).getPath() : null;
		}
	}

	void cancel()
	{
		// Once the entry is removed, later getters find no row, so getState returns 0.
		m_Manager.remove(m_Id);
	}
}
