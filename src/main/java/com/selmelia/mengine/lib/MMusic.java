/*
 * Keeps one looping MediaPlayer per audio path in a static map, and callers address each
 * background track by the path they created it with. createBackgroundPlayer replaces any existing
 * player for that path and prepares the new one. The play, pause, stop, volume and query calls
 * look the player up and do nothing, or return 0 or false, for unknown paths. Playback starts only
 * after onEnterForeground has set the focus flag. onEnterBackground and onEnterForeground pause
 * and resume players, using each player's isPaused flag to tell resumable tracks from stopped
 * ones.
 */
package com.selmelia.mengine.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class MMusic {
	
	/*****************************************************************************************************************************
	 *	internal engine player class
	 *****************************************************************************************************************************/

	private static class MEnginePlayer {
		public MediaPlayer mediaPlayer;
		public String filePath;
		/**
		 * Last volume passed to play or setBackgroundVolume; getBackgroundVolume returns this
		 * value without asking the MediaPlayer.
		 */
		public float volume;
		/**
		 * Set by a pause and cleared by the next play, stop or foreground resume; play checks it
		 * to resume in place instead of preparing the source again.
		 */
		public boolean isPaused;
		
		public MEnginePlayer(String filePath) {
			this.mediaPlayer = new MediaPlayer();
			this.filePath = filePath;
			this.volume = 1f;
			this.isPaused = false;
		}
	}
	
	/*****************************************************************************************************************************
	 *	private members
	 *****************************************************************************************************************************/

	private static boolean hasFocus = false;
	/**
	 * Keyed by the path given at creation, so one path maps to at most one player.
	 */
	private static HashMap<String, MEnginePlayer> players = new HashMap<String, MEnginePlayer>();  

	/*****************************************************************************************************************************
	 *	static public methods 
	 *****************************************************************************************************************************/

	public static void createBackgroundPlayer(String filePath) {
		// Destroying first releases any player already stored under this path, so the map never
		// holds two MediaPlayers for one track.
		destroyBackgroundPlayer(filePath);
		MEnginePlayer player = new MEnginePlayer(filePath);
		initMediaPlayer(player);
		players.put(filePath, player);
	}
	
	public static void destroyBackgroundPlayer(String filePath) {
		if (players.containsKey(filePath)) {
			MediaPlayer player = players.get(filePath).mediaPlayer;
			player.stop();
			try {
				// Blocks the calling thread 50 ms between stop and release; an interrupt is only
				// logged and release still follows.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			player.release();
			players.remove(filePath);
		}
	}

	public static void playBackgroundMusic(String filePath, float volume, float startTime) {
		// hasFocus starts false, so until onEnterForeground has run every play request is dropped,
		// not queued.
		if (!hasFocus || !players.containsKey(filePath))
			return;
		
		players.get(filePath).volume = volume;
		MediaPlayer mediaPlayer = players.get(filePath).mediaPlayer;
		// Resuming a paused track keeps its position and ignores startTime; otherwise the source
		// is reset and prepared again, and startTime in seconds becomes milliseconds, e.g. 2.5
		// gives 2500.
		if (players.get(filePath).isPaused) {
			players.get(filePath).isPaused = false;
    	} else {
    		initMediaPlayer(players.get(filePath));
    		mediaPlayer.seekTo((int)(startTime * 1000));
    	}
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.setLooping(true);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.start();
		}
	}

	/**
	 * A later play prepares this player again through initMediaPlayer; a paused track stops being
	 * marked paused.
	 */
	public static void stopBackgroundMusic(String filePath) {
		if (players.containsKey(filePath)) {
			players.get(filePath).mediaPlayer.stop();
			players.get(filePath).isPaused = false;
		}
	}

	public static void pauseBackgroundMusic(String filePath) {
		if (players.containsKey(filePath)) {
			MediaPlayer mediaPlayer = players.get(filePath).mediaPlayer;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				players.get(filePath).isPaused = true;
			}
		}
	}

	public static void setBackgroundVolume(String filePath, float volume) {
        // Clamps to 0..1 before applying and stores the clamped value, e.g. 1.4 becomes 1 and -0.2
        // becomes 0.
        if (volume > 1) volume = 1;
        if (volume < 0) volume = 0;
		if (players.containsKey(filePath)) {
			players.get(filePath).mediaPlayer.setVolume(volume, volume);
			players.get(filePath).volume = volume;
		}
	}

	public static float getBackgroundVolume(String filePath) {
		return players.containsKey(filePath) ? players.get(filePath).volume : 0;
	}

	public static float getBackgroundMusicLength(String filePath) {
		// Duration and position come from MediaPlayer in milliseconds, widened to float; unknown
		// paths give 0.
		return players.containsKey(filePath) ? players.get(filePath).mediaPlayer.getDuration() : 0f;
	}

	public static float getBackgroundMusicPosition(String filePath) {
		return players.containsKey(filePath) ? players.get(filePath).mediaPlayer.getCurrentPosition() : 0f;
	}

	public static boolean isBackgroundMusicPlayingJNI(String filePath) {
		return players.containsKey(filePath) ? players.get(filePath).mediaPlayer.isPlaying() : false;
	}
	
	public static void onEnterBackground() {
		// Focus is cleared before pausing, so a play request that arrives while in the background
		// is ignored.
		hasFocus = false;		
		if (players.isEmpty())
			return;
		for (MEnginePlayer player : players.values()) {
			if (player != null) {
				try {
			        // Only players that were playing get marked paused, so onEnterForeground
			        // resumes those and leaves stopped ones silent; an IllegalStateException from
			        // one player is swallowed so the loop reaches the rest.
			        if (player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
			            player.mediaPlayer.pause();
			            player.isPaused = true;
			        }
				} catch (IllegalStateException ex) {
				}
			}
		}
	}

	public static void onEnterForeground() {
		hasFocus = true;
		if (players.isEmpty())
			return;
		for (MEnginePlayer player : players.values()) {
			try {
				// Any player with isPaused set is restarted, including one paused earlier through
				// pauseBackgroundMusic, since both paths set the same flag.
				if (!player.mediaPlayer.isPlaying() && player.isPaused) {
		            player.mediaPlayer.start();
		            player.isPaused = false;
		        }
			} catch (IllegalStateException ex) {
			}
		}
	}

	/*****************************************************************************************************************************
	 *	static private methods 
	 *****************************************************************************************************************************/

	private static void initMediaPlayer(MEnginePlayer player) {
		String filePath = player.filePath;
		MediaPlayer mediaPlayer = player.mediaPlayer;
    	mediaPlayer.reset();
		try {
		    // A path starting with '/' is read as an absolute file through its descriptor; any
		    // other path is opened from the app's assets using the entry's offset and length.
		    if (filePath.startsWith("/")) {
		    	FileInputStream is = new FileInputStream(filePath);
		        mediaPlayer.setDataSource(is.getFD());
		        is.close();
		    } else {
		    	AssetFileDescriptor fd = MEngineHelper.getContext().getAssets().openFd(filePath);
		    	mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		    	fd.close();
		    }
            // prepare runs synchronously, so the player is ready for seekTo and start when this
            // returns; an IOException from opening or preparing is only logged.
            mediaPlayer.prepare();
		} catch (IOException e) {
            e.printStackTrace();
        }
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/*****************************************************************************************************************************
	 *	private constructor 
	 *****************************************************************************************************************************/

	private MMusic() {
	}

}
