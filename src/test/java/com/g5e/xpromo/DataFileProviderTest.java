/*
 * Checks DataFileProvider, the content provider through which the engine opens files by a content
 * URI. setUp registers the provider, starts the program and writes one file inside the app's files
 * directory and one in a sibling directory outside it. The engine reads the inside file through
 * openContentFd and gets a file descriptor, while other modes, paths that leave the files
 * directory, the directory itself, and deletion must all fail.
 */
package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import engine.Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFileProviderTest
{
	/**
	 * The provider's authority; a path appended to it is resolved inside the files directory, so
	 * /save/slot1.dat names files/save/slot1.dat.
	 */
	static final String BASE = "content://com.g5e.secretsociety.xpromo.data";
	File files;
	DataFileProvider provider;

	@Before
	public void setUp() throws Exception
	{
		Engine.reset();
		provider = Robolectric.setupContentProvider(DataFileProvider.class, "com.g5e.secretsociety.xpromo.data");
		PushNotificationServiceTest.start(new Intent(Intent.ACTION_MAIN), false);
		files = RuntimeEnvironment.getApplication().getFilesDir();
		write(new File(files, "save/slot1.dat"), "progress");
		// files2 sits beside files, so reaching it needs ../, which the provider must refuse.
		write(new File(files.getParentFile(), "files2/other.dat"), "x");
	}

	static void write(File file, String text) throws Exception
	{
		// Creates missing parent directories so nested paths such as save/slot1.dat can be
		// written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void theEngineReadsAFileInsideTheFilesDirectory() throws Exception
	{
		int fd = Engine.call(Engine.context, "openContentFd", BASE + "/save/slot1.dat", "r");
		// The descriptor is read back through /proc/self/fd, so this check needs a host that
		// provides that directory.
		assertEquals("progress", new String(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)), StandardCharsets.UTF_8));
	}

	void refused(String path, String mode, Class<? extends Exception> expected)
	{
		try
		{
			provider.openFile(Uri.parse(BASE + path), mode);
			fail(path + " " + mode);
		}
		catch (Exception e)
		{
			// The exception class must match exactly, so a subclass of the expected one fails the
			// check.
			assertEquals(path + " " + mode, expected, e.getClass());
		}
	}

	@Test
	public void otherModesAndPathsOutsideAreRefused()
	{
		// Any mode other than r is refused with IllegalArgumentException.
		refused("/save/slot1.dat", "w", IllegalArgumentException.class);
		refused("/save/slot1.dat", "rw", IllegalArgumentException.class);
		// Paths that climb out of the files directory, and the bare root, are reported as not
		// found.
		refused("/../shared_prefs/x.xml", "r", FileNotFoundException.class);
		refused("/../files2/other.dat", "r", FileNotFoundException.class);
		refused("/", "r", FileNotFoundException.class);
		// Files are typed as generic binary data.
		assertEquals("application/octet-stream", provider.getType(Uri.parse(BASE + "/save/slot1.dat")));
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try
		{
			// The provider supports no deletion through the resolver, so delete throws.
			resolver.delete(Uri.parse(BASE + "/save/slot1.dat"), null, null);
			fail();
		}
		catch (UnsupportedOperationException expected)
		{
		}
	}
}
