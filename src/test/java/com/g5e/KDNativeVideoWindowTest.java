/*
 * Tests the engine's video window over Robolectric's MediaPlayer: the engine creates the window,
 * sets its URL and realizes it, after which the test supplies the surface callbacks, and playback,
 * text, volume, scaling and end or error events follow. Media info is registered per data source
 * before opening, and the player created for each window is caught by the create listener. The
 * main looper's clock is advanced by hand, so playback times and finish events depend on exact
 * millisecond steps.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.g5e.secretsociety.MainActivity;

import engine.Engine;
import engine.StartProgram;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KDNativeVideoWindowTest
{
	private MainActivity m_Activity;
	private final List<MediaPlayer> m_Players = new ArrayList<>();

	@Before
	public void setUp()
	{
		Engine.reset();
		m_Activity = StartProgram.start(MainActivity.class, null).get();
		// Runs startup work so the content view exists before any window is attached.
		idle(0);
		// a source opened on the package file is known by the offset of its asset there
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		// Collects every MediaPlayer the window creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(player));
	}

	private DataSource asset(String path) throws IOException
	{
		// The key is the asset's start offset in the package file, matching the transform set in
		// setUp.
		try (AssetFileDescriptor asset = m_Activity.getAssets().openFd(path))
		{
			return DataSource.toDataSource("package@" + asset.getStartOffset());
		}
	}

	private static void idle(long millis)
	{
		// Advances the main looper's clock by millis, running any playback events due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The engine creates the window, sets its URL and realizes it; then the surface comes. */
	private KDNativeVideoWindow open(long handle, String url)
	{
		KDNativeVideoWindow window = Engine.call(Engine.context, "kdCreateVideoWindow", handle);
		Engine.call(window, "setURL", url);
		Engine.call(window, "realize");
		idle(0);
		// Robolectric gives no real surface, so every registered callback is told the surface was
		// created by hand.
		SurfaceHolder holder = shadowOf(window).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(window).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		return window;
	}

	@Test
	public void assetVideoPlaysWithTextAndVolumeToItsEnd() throws IOException
	{
		// MediaInfo(5000, 100): a 5000 ms video with a 100 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(asset("intro.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 100));
		KDNativeVideoWindow window = open(3, "intro.mp4");
		ViewGroup content = m_Activity.findViewById(android.R.id.content);
		assertSame(content, window.getParent());
		// A bare name is opened through the engine's kdOpenAssetFd.
		assertEquals(Arrays.asList("intro.mp4"), Engine.calls("kdOpenAssetFd"));
		MediaPlayer player = m_Players.get(0);

		Engine.call(window, "play");
		// 1100 ms is 100 ms of preparation plus 1000 ms of play, so playback time reads 1000.
		idle(1100);
		assertTrue(Engine.call(window, "isPlaying"));
		assertEquals(1000, (int)Engine.call(window, "getPlaybackTime"));
		Engine.call(window, "pause");
		// Paused, the clock moves on but playback time stays at 1000.
		idle(1000);
		assertFalse(Engine.call(window, "isPlaying"));
		assertEquals(1000, (int)Engine.call(window, "getPlaybackTime"));

		Engine.call(window, "setText", "Who goes there?");
		// Text is shown in a separate view added to the same content view as the window.
		assertSame(content, window.m_TextView.getParent());
		assertEquals("Who goes there?", Engine.call(window, "getText"));
		Engine.call(window, "setVolume", 0.5f);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);

		// a 640x360 video fits 320x470 as 320x180 and fills it as 835x470
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 360);
		// Traced: fitting scales by min(320/640, 470/360) = 0.5 giving 320 by 180; filling scales
		// by max = 470/360 ≈ 1.306, so 640 becomes 835 after rounding down and 360 becomes 470.
		window.onVideoSizeChanged(player, 640, 360);
		int width = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), height = MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY);
		window.measure(width, height);
		assertEquals(Arrays.asList(320, 180), Arrays.asList(window.getMeasuredWidth(), window.getMeasuredHeight()));
		Engine.call(window, "setScaling", 1);
		window.measure(width, height);
		assertEquals(Arrays.asList(835, 470), Arrays.asList(window.getMeasuredWidth(), window.getMeasuredHeight()));

		Engine.call(window, "play");
		// Resuming at 1000 of 5000 leaves 4000 ms: nothing at 3999, and the finish reports handle
		// 3 at 4000.
		idle(3999);
		assertEquals(Arrays.asList(), Engine.calls("kdHandlePlaybackFinished"));
		idle(1);
		assertEquals(Arrays.asList("3"), Engine.calls("kdHandlePlaybackFinished"));
		assertFalse(Engine.call(window, "isPlaying"));

		// Stopping reports playback finished again, for the same handle.
		Engine.call(window, "stop");
		idle(0);
		assertEquals(Arrays.asList("3", "3"), Engine.calls("kdHandlePlaybackFinished"));
		// Destroy detaches both the window and its text view.
		Engine.call(window, "destroy");
		assertNull(window.getParent());
		assertNull(window.m_TextView.getParent());
	}

	@Test
	public void sourceErrorsReachTheEngine()
	{
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
		// With no preparation delay, the error is set to arrive 500 ms into playback.
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		Uri uri = Uri.parse("file:///sdcard/trailer.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_Activity, uri), broken);
		KDNativeVideoWindow window = open(4, uri.toString());
		Engine.call(window, "play");
		idle(499);
		assertTrue(Engine.call(window, "isPlaying"));
		// The error reports handle 4 to the engine and stops playback.
		idle(1);
		assertEquals(Arrays.asList("4"), Engine.calls("kdHandleError"));
		assertFalse(Engine.call(window, "isPlaying"));

		// A name without scheme goes to the asset path; since no such asset exists, opening fails
		// and handle 5 reports an error.
		open(5, "missing.mp4");
		assertEquals(Arrays.asList("missing.mp4"), Engine.calls("kdOpenAssetFd"));
		assertEquals(Arrays.asList("4", "5"), Engine.calls("kdHandleError"));
	}
}
