/*
 * Checks that the engine's openAssetFd call on the started program's context returns a descriptor
 * over the packaged asset, and that a missing asset surfaces as a RuntimeException whose cause is
 * a FileNotFoundException. Engine.reset runs first so that the list read at the end holds only
 * this test's two names, in call order.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDNativeContextAssetTest
{
	@Test
	public void assetDescriptorComesFromTheEngine() throws Exception
	{
		Engine.reset();
		StartProgram.start(MainActivity.class, null);
		try (AssetFileDescriptor asset = Engine.call(Engine.context, "openAssetFd", "intro.mp4"))
		{
			ByteBuffer data = ByteBuffer.allocate((int)asset.getLength());
			// The asset may sit inside a larger file, so the read starts at the descriptor's start
			// offset into a buffer sized to its length, which takes only the asset's own bytes.
			new FileInputStream(asset.getFileDescriptor()).getChannel().read(data, asset.getStartOffset());
			assertEquals("intro video", new String(data.array()));
		}
		RuntimeException absent = assertThrows(RuntimeException.class, () -> Engine.call(Engine.context, "openAssetFd", "absent.mp4"));
		assertTrue(absent.getCause() instanceof FileNotFoundException);
		assertEquals(Arrays.asList("intro.mp4", "absent.mp4"), Engine.calls("kdOpenAssetFd"));
	}
}
