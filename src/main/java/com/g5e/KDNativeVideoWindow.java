/*
 * Plays one video, from a URI or a packaged asset, on a surface layered over the activity content,
 * with optional caption text, and reports completion and errors to native code through the stored
 * handle. A MediaPlayer is created only when both a surface and a URL are present: surfaceCreated
 * and setURL both call openVideo, which prepares the player asynchronously. Two state fields drive
 * playback: mCurrentState tracks what the player has reached, and mTargetState records what
 * callers asked for, so a play() issued during preparation is carried out by onPrepared. Losing
 * the surface stops and releases the player; destroy() detaches the views and clears the handle.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class KDNativeVideoWindow extends SurfaceView implements
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Called with m_NativeHandle; each caller skips the call once destroy() has zeroed the handle.
	 */
	static native void kdHandlePlaybackFinished(long handle);
	static native void kdHandleError(long handle);

	protected KDNativeContext m_NativeContext;
	protected long m_NativeHandle;
	protected TextView m_TextView;
	protected float m_VideoVolume = 1.0f;
	protected String m_URL = "";
	/**
	 * Compared only against KD_VIDEOWINDOWSCALING_ASPECT_FIT in onMeasure; any other value,
	 * ASPECT_FILL included, scales to fill.
	 */
	protected int m_ScalingMode;
	/**
	 * Recorded when window focus is lost, so that regaining focus resumes playback only if it was
	 * running before.
	 */
	protected boolean m_WasPlayingWhenFocusLost;

	private static final int KD_VIDEOWINDOWSCALING_ASPECT_FIT = 0;
	private static final int KD_VIDEOWINDOWSCALING_ASPECT_FILL = 1;

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Stays zero until the player reports a size; while either dimension is zero, onMeasure uses
	 * the measure spec unchanged.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Holds a STATE_ constant for what the player has reached; mTargetState holds what play(),
	 * pause() or stop() requested, and onPrepared applies it once the player is ready.
	 */
	private int mCurrentState = STATE_IDLE;
	private int mTargetState = STATE_IDLE;

	public KDNativeVideoWindow(KDNativeContext nativeContext,
			long nativeHandle) {
		super(nativeContext.getActivity());
		setFocusableInTouchMode(true);
		setZOrderMediaOverlay(true);
		m_NativeContext = nativeContext;
		m_NativeHandle = nativeHandle;
		getHolder().addCallback(this);
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
	}

	/**
	 * Without a surface this returns at once, and surfaceCreated reopens later with the stored
	 * URL.
	 */
	private void openVideo() {
		if (mSurfaceHolder == null)
			return;

		// we shouldn't clear the target state, because somebody might have
		// called play() previously
		release(false);
		AssetFileDescriptor afd = null;
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			// A colon marks the URL as a URI, which is handed to MediaPlayer as a Uri; any other
			// value is opened as an asset through the native context.
			if (m_URL.contains(":")) {
				mMediaPlayer.setDataSource(getContext(), Uri.parse(m_URL));
			} else {
				afd = m_NativeContext.openAssetFd(m_URL);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// MediaPlayer allows the caller to close the descriptor as soon as setDataSource
				// returns, so the asset descriptor is released here.
				afd.close();
			}
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setVolume(m_VideoVolume, m_VideoVolume);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation finishes in onPrepared, or in onError if it fails.
			mMediaPlayer.prepareAsync();

			// we don't set the target state here either, but preserve the
			// target state that was there before.
			mCurrentState = STATE_PREPARING;
		} catch (Throwable ex) {
			Log.w("KDVideoWindow", "Unable to open '" + m_URL + "', " + ex);
			if (afd != null)
				try { afd.close(); } catch (IOException e) { }
			// Any failure while opening is reported as an unknown media error, which sets both
			// states to STATE_ERROR and notifies native code.
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Adds the caption only once the video view is attached; text set before realize() is added by
	 * realize().
	 */
	private void realizeText() {
		if (null == getParent())
			return;
		if (m_TextView != null)
			((Activity) getContext()).addContentView(m_TextView,
					new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.BOTTOM));
	}

	/**
	 * Passing false when reopening keeps a pending play request for the new player.
	 */
	private void release(boolean cleartargetstate) {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
		}
	}

	public void destroy() {
		// Zeroed first, so player callbacks and the notification that stop() posts no longer reach
		// native code.
		m_NativeHandle = 0;
		if (getParent() != null) {
			if (m_TextView != null)
				((ViewGroup) m_TextView.getParent()).removeView(m_TextView);
			((ViewGroup) getParent()).removeView(this);
		}
		release(true);
	}

	/**
	 * Returns 0 ms before preparation finishes, after release, and after an error.
	 */
	public int getPlaybackTime() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	public int getScaling() {
		return m_ScalingMode;
	}

	public String getText() {
		return m_TextView == null ? null : m_TextView.getText().toString();
	}

	public String getURL() {
		return m_URL;
	}

	public float getVolume() {
		return m_VideoVolume;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Both states become completed; isInPlaybackState still holds, so a later play() restarts
		// through start().
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		mTargetState = STATE_PLAYBACK_COMPLETED;
		if (0 != m_NativeHandle) {
			kdHandlePlaybackFinished(m_NativeHandle);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mCurrentState = STATE_ERROR;
		mTargetState = STATE_ERROR;
		if (0 != m_NativeHandle) {
			kdHandleError(m_NativeHandle);
		}
		// Returning true tells MediaPlayer the error is handled, so it does not also call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key and touch input go to the shared native window handlers with this window's handle.
		return KDNativeWindow.nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return KDNativeWindow.nativeOnPointerEvent(m_NativeHandle, event);
	}    
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: for a 1080x1920 view and a 1920x1080 video, the scales are 0.5625 and about
		// 1.78. Fit takes 0.5625, giving 1080x607; fill takes 1.78, giving 3413x1920, which is
		// wider than the view.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			float widthScale = (float) width / mVideoWidth;
			float heightScale = (float) height / mVideoHeight;
			float scale;
			if (m_ScalingMode == KD_VIDEOWINDOWSCALING_ASPECT_FIT) {
				scale = Math.min(widthScale, heightScale);
			} else {
				scale = Math.max(widthScale, heightScale);
			}
			width = (int) (scale * mVideoWidth);
			height = (int) (scale * mVideoHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mCurrentState = STATE_PREPARED;
		if (mTargetState == STATE_PLAYING) {
			play();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Dimensions are read from the player itself, and a zero size leaves the surface and the
		// layout unchanged.
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		if (mVideoWidth != 0 && mVideoHeight != 0) {
			// Fixing the buffer size and requesting layout makes onMeasure recompute the view from
			// the new video size.
			getHolder().setFixedSize(mVideoWidth, mVideoHeight);
			requestLayout();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			m_WasPlayingWhenFocusLost = isPlaying();
			if (m_WasPlayingWhenFocusLost)
				pause();
		} else if (m_WasPlayingWhenFocusLost) {
			play();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void pause() {
		// A player that is not playing is left alone, but the paused target still stops onPrepared
		// from starting it.
		if (isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	public void play() {
		// Before preparation only the target is set; onPrepared or surfaceChanged starts playback
		// later.
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	public void realize() {
		// Throws if already attached; the video fills the content area, centred, and the caption
		// is added after it.
		if (getParent() != null)
			throw new Error("Window already realized");
		((Activity) getContext()).addContentView(this,
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		realizeText();
		requestFocus();
	}

	public void setScaling(int scaling) {
		m_ScalingMode = scaling;
	}

	public void setText(String text) {
		if (m_TextView == null) {
			// Empty text creates no caption view; once the view exists, empty text only clears it.
			if (text.isEmpty())
				return;
			m_TextView = new TextView(getContext());
			m_TextView.setGravity(Gravity.CENTER);
			m_TextView.setTextColor(Color.WHITE);
			m_TextView.setTypeface(null, Typeface.BOLD);
			// 32 on tablet displays and 18 elsewhere, in TextView's default unit.
			m_TextView.setTextSize(KDUtils.isTabletDisplay(getContext()) ? 32
					: 18);
			m_TextView.setShadowLayer(2, 0, 0, Color.BLACK);
			realizeText();
		}
		m_TextView.setText(text);
	}

	public void setURL(String url) {
		// An unchanged URL returns early, so repeated calls do not reopen the video.
		if (m_URL.equals(url))
			return;
		m_URL = url;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void setVolume(float volume) {
		m_VideoVolume = volume;
		// the player picks up m_VideoVolume when it is opened
		if (mMediaPlayer != null)
			mMediaPlayer.setVolume(volume, volume);
	}

	/**
	 * Releases the player and clears the target, then posts the finished notification to the main
	 * dispatch queue; the handle is read when the task runs, so a destroy() in between suppresses
	 * it.
	 */
	public void stop() {
		release(true);
		KDNativeContext.dispatchMainQueue.post(() -> {
			if (0 != m_NativeHandle) {
				kdHandlePlaybackFinished(m_NativeHandle);
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Resumes only when play was requested and the surface size matches the fixed size set in
		// onVideoSizeChanged.
		boolean istargetplaying = (mTargetState == STATE_PLAYING);
		boolean isvideosizevalid = (mVideoWidth == w && mVideoHeight == h);
		if (mMediaPlayer != null && istargetplaying && isvideosizevalid) {
			play();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		openVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface ends playback through stop(), which native code receives as playback
		// finished.
		mSurfaceHolder = null;
		stop();
	}

	/**
	 * True for the prepared, playing, paused and completed states, where MediaPlayer accepts
	 * start, pause and position queries.
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}
}
