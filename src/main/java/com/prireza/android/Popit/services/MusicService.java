/*
 * Whether music should play is held in a static flag that other code reads and flips. The service
 * only reads its own player field, so starting or stopping it does not depend on that flag.
 */
package com.prireza.android.Popit.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.prireza.android.Popit.R;

/**
 * Plays the background music in a loop while started; stopping it stops and frees the player.
 */
public class MusicService extends Service {
	/**
	 * Static, so the setting lasts for the process rather than for one service instance, and
	 * starts on.
	 */
	private static boolean isMusicEnabled = true;
	private MediaPlayer player;

	public static boolean isIsMusicEnabled() {
		return isMusicEnabled;
	}

	public static void changeMusicEnabled() {
		isMusicEnabled = !isMusicEnabled;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later start commands arrive while the player exists; the null check keeps a single
		// player, so the music neither restarts nor plays twice.
		if (player == null) {
			player = MediaPlayer.create(this, R.raw.backmusic);
			player.setLooping(true);
			player.start();
		}
		// Asks the system to recreate the service if it kills the process while started.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			// Cleared so a later start command creates a fresh player.
			player = null;
		}
		super.onDestroy();
	}
}
