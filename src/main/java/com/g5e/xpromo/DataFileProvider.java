/*
 * Content provider that gives read-only access to files under the app's internal files directory
 * and nothing else. Query, insert, update and delete all throw UnsupportedOperationException, and
 * getType reports every URI as a generic binary stream. openFile resolves the URI path against the
 * canonical files directory and refuses any result that falls outside it.
 */
package com.g5e.xpromo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings({"NullableProblems"})
public class DataFileProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public @Nullable Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public @Nullable Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public @Nullable String getType(@NonNull Uri uri) {
		return "application/octet-stream";
	}

	@Override
	public @Nullable ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
		// Only mode "r" is accepted; any other mode, such as "w" or "rw", throws
		// IllegalArgumentException rather than FileNotFoundException.
		if (!"r".equals(mode)) throw new IllegalArgumentException("Invalid mode: " + mode);

		File base;
		File file;
		try {
			// Both paths are canonicalized so ".." segments and symbolic links are resolved before
			// the check; for example, "/../shared_prefs/x" resolves to a sibling of the files
			// directory.
			base = getContext().getFilesDir().getCanonicalFile();
			file = new File(base, uri.getPath()).getCanonicalFile();
		}
		catch (IOException e) {
			throw new FileNotFoundException(uri.getPath());
		}
		// Appending the separator means only true children pass; a sibling such as "files2", or
		// the files directory itself, fails the prefix test.
		if (!file.getPath().startsWith(base.getPath() + File.separator)) {
			throw new FileNotFoundException(uri.getPath());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
