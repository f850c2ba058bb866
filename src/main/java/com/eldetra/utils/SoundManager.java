/*
 * Plays raw sound resources through one shared instance that holds two MediaPlayers: one for
 * one-shot clips and one for a looping sound, so a loop can run under clips. Each play call first
 * releases the previous clip's player, so only one clip sounds at a time. The clip's player is
 * released again when the clip finishes.
 */
package com.eldetra.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundManager {
	private static SoundManager mSoundManager = null;

	private MediaPlayer player = null;
	
	private MediaPlayer loopingPlayer = null;

	public static SoundManager getInstance(Context context) {
		if (mSoundManager == null) {
			synchronized (SoundManager.class) {
				if (mSoundManager == null) {
					mSoundManager = new SoundManager();
				}
			}
		}
		return mSoundManager;
	}

	public void play(Context context, int resourceId) {
		releasePlayer();
		try {
			player = MediaPlayer.create(context, resourceId);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					releasePlayer();
				}
			});
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void play(Context context, int resourceId,final OnCompleteListener listener) {
		releasePlayer();
		try {
			player = MediaPlayer.create(context, resourceId);
			Log.e("my","xxx");
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					releasePlayer();
					listener.onComplete();
				}
			});
			player.start();
		} catch (Exception e) {
			// MediaPlayer.create returns null when it fails, and the next call on it then throws.
			// The listener is still called here, so a caller waiting for the clip to end carries
			// on.
			listener.onComplete();
		}
	}
	
	/**
	 * Uses a second player so a looping sound can overlap one-shot clips. It loops until
	 * releaseLoopingPlayer is called.
	 */
	public void playLooping(Context context, int resourceId) {
		releaseLoopingPlayer();
		try {
			loopingPlayer = MediaPlayer.create(context, resourceId);
			loopingPlayer.setLooping(true);
			loopingPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releasePlayer() {
		// The null check lets this run any number of times. Setting the field to null afterwards
		// keeps a released player from being stopped again.
		if (player!=null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	public void releaseLoopingPlayer() {
		if (loopingPlayer!=null) {
			loopingPlayer.stop();
			loopingPlayer.release();
			loopingPlayer = null;
		}
	}

	public interface OnCompleteListener {
		public void onComplete();
	}
}
