package com.prireza.android.Popit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.prireza.android.Popit.R;

/**
 * The game's short sounds, loaded once and played by number while sound is on: 1 click, 2 start a
 * game, 4 miss, 6 win, 7 time's up, 8 light, 9 gun, 10 stop, 11 minus, 12 plus, 13 hit.
 */
public class Sounds {
	private static final int[][] SOUNDS = {
		{1, R.raw.click}, {2, R.raw.level}, {4, R.raw.no}, {6, R.raw.win}, {7, R.raw.fail},
		{8, R.raw.light}, {9, R.raw.shot}, {10, R.raw.stop}, {11, R.raw.minus}, {12, R.raw.plus},
		{13, R.raw.hit},
	};
	private static SoundPool soundPool;
	private static final SparseIntArray soundIds = new SparseIntArray();
	private static boolean isSoundEnabled = true;

	public static void initSounds(Context context) {
		if (soundPool != null) {
			return;
		}
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int[] sound : SOUNDS) {
			soundIds.put(sound[0], soundPool.load(context, sound[1], 1));
		}
	}

	public static void playSound(int sound) {
		if (isSoundEnabled && soundPool != null) {
			soundPool.play(soundIds.get(sound), 1, 1, 1, 0, 1);
		}
	}

	public static boolean isIsSoundEnabled() {
		return isSoundEnabled;
	}

	public static void changeSoundEnabled() {
		isSoundEnabled = !isSoundEnabled;
	}
}
