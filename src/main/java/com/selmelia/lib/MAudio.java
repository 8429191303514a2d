/*
 * Plays a PCM byte array through an Android AudioTrack in streaming mode on a background thread.
 * The constructor builds the track, and play() starts an AudioThread that copies the data into it
 * in 256-byte chunks, rewinding when looping. suspend() and resume() toggle mPaused, which the
 * thread waits on under the track's monitor. stop() clears mActive so the thread leaves its loop
 * and releases the track. Every public control method locks on mAudioTrack and checks mActive and
 * the track state first.
 */
package com.selmelia.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class MAudio
{

	private volatile boolean mActive = true;
	private volatile int minBufferSize;
	private volatile boolean mPaused = false;
	private volatile AudioTrack mAudioTrack = null;
	private byte[] mAudioData = null;
	private int mFrameCount;
	private boolean mLooping;

	class AudioThread extends Thread
	{

		public AudioThread()
		{
		}

		public void run()
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(mAudioData);
			minBufferSize *= 2;
			byte[] audioData = new byte[256];
			mAudioTrack.play();
			int count;
			try
			{
				// The loop ends at the end of the data (a looping sound starts it again) or once
				// stop() clears mActive; a chunk read after that is dropped.
				while (((count = bais.read(audioData)) != -1) && mActive)
				{
					mAudioTrack.write(audioData, 0, count);
					// With no mark() call, reset() rewinds to position 0, so a looping sound
					// replays from its first byte once the last chunk has been written.
					if (mLooping && bais.available() == 0)
						bais.reset();

					// Do pause
					synchronized (mAudioTrack)
					{
						// wait() releases the monitor so resume() or stop() can take it and
						// notify, and the loop rechecks mPaused after each wakeup. An interrupt
						// only restores the flag, and the thread goes on waiting.
						while (mPaused)
						{
							try
							{
								mAudioTrack.wait();
							}
							catch (InterruptedException e)
							{
								Thread.currentThread().interrupt();
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Setting mActive false here makes every later control call see the track as finished.
			synchronized (mAudioTrack)
			{
				mAudioTrack.flush();
				mAudioTrack.release();
				mActive = false;
			}
		}
	}

	public MAudio(byte[] byteBuffer, int frameCount, int freq, int channels, int bitsPerSample, boolean looping)
	{
		mAudioData = byteBuffer;
		mFrameCount = frameCount;
		mLooping = looping;
		if (bitsPerSample == 16)
		{
			// For 16-bit data the count is halved, e.g. 88200 becomes 44100, and getProgress
			// divides the head position by it.
			mFrameCount /= 2;
		}

		// Any channel count other than 2 means mono, and any bit depth other than 16 means 8-bit.
		minBufferSize = AudioTrack.getMinBufferSize(freq, channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq,
				channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
				bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
				minBufferSize, AudioTrack.MODE_STREAM);

	}

	public static MAudio CreateAudioAndPlay(byte[] byteBuffer, int frameCount, int freq, int channels, int bitsPerSample, boolean looping)
	{
		MAudio audio = new MAudio(byteBuffer, frameCount, freq, channels, bitsPerSample, looping);
		audio.play();
		return audio;
	}

	@Override
	public void finalize()
	{
		if (mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}

	public int getProgress()
	{
		synchronized (mAudioTrack)
		{
			if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				float headPosition = mAudioTrack.getPlaybackHeadPosition();
				// Float division keeps fractions, e.g. head 22050 of 44100 gives 50. With
				// mFrameCount zero the result casts to 0 or Integer.MAX_VALUE.
				return (int) ((headPosition / mFrameCount) * 100);
			}
			else
			{
				return 0;
			}
		}
	}

	public boolean isPlaying()
	{
		synchronized (mAudioTrack)
		{
			return mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED;
		}
	}

	public void play()
	{
		if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
		{
			// Each call starts another thread, and after stop() nothing starts because mActive is
			// false.
			new AudioThread().start();
		}
	}

	public void resume()
	{
		synchronized (mAudioTrack)
		{
			if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				mPaused = false;
				mAudioTrack.notifyAll();
			}
		}
	}

	public void setVolume(float left)
	{
		synchronized (mAudioTrack)
		{
			if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				// The single gain is applied to both channels.
				mAudioTrack.setStereoVolume(left, left);
			}
		}
	}

	public void stop()
	{
		synchronized (mAudioTrack)
		{
			if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				// Clearing mActive, and waking a suspended thread, lets the playback thread leave its
				// loop and release the track.
				mAudioTrack.pause();
				mActive = false;
				mPaused = false;
				mAudioTrack.notifyAll();
			}
		}
	}

	public void suspend()
	{
		synchronized (mAudioTrack)
		{
			if (mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				// Only the flag is set, so the thread blocks after writing its current chunk, and
				// the track itself is not paused.
				mPaused = true;
			}
		}
	}
}
