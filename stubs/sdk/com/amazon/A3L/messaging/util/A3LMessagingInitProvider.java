// Stand-in for A3L's init provider (Amazon's A3L library, not served): created with the application,
// it starts A3L messaging; it serves no data.
package com.amazon.A3L.messaging.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.A3L.messaging.A3LMessaging;

public class A3LMessagingInitProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		A3LMessaging.init(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
