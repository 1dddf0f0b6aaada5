/*
 * Tests the app's entry screens: the launcher splash passing control to the menu on a touch, and
 * the menu's high score, buttons, reload on return and sound toggles. Each test seeds the stats
 * preferences where it needs to, launches a screen and checks views, static flags and started
 * activities.
 */
package com.prireza.android.Popit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.services.MusicService;
import com.prireza.android.Popit.utils.Sounds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartAndMenuTest extends AppTest {

	@Test
	public void launcherSplashHandsOverToMenuOnTouch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launcher entry must resolve to the splash screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(PopitSplash.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(PopitSplash.class, launch).setup().get();
		long now = SystemClock.uptimeMillis();
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent next = null;
		// Polls up to 20 times at 100 ms, about two seconds of real time, and stops as soon as an
		// activity has been started.
		for (int i = 0; i < 20 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		// Resolving through the manifest lets the check pass whether the intent names the menu by
		// class or by action.
		assertEquals(PopitMenu.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void menuShowsHighScoreAndStartsEachScreenAndReloadsOnReturn() throws Exception {
		// 125 seconds shows as "2:05"; the later 61 seconds shows as "1:01".
		stats().edit().putInt("high_Score_eMax", 125).commit();
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		TextView highScore = menu.findViewById(R.id.highScoreImageView);
		assertEquals("High Score - 2:05", highScore.getText().toString());

		menu.findViewById(R.id.startButton).performClick();
		assertEquals(PopitGame.class.getName(), startedActivity(menu));
		menu.findViewById(R.id.skinsButton).performClick();
		assertEquals(PopitSkins.class.getName(), startedActivity(menu));
		menu.findViewById(R.id.achButton).performClick();
		assertEquals(PopitTasks.class.getName(), startedActivity(menu));

		stats().edit().putInt("high_Score_eMax", 61).commit();
		// The same TextView updates, proving the menu re-reads the stats on a game result.
		shadowOf(menu).receiveResult(new Intent(GAME), Activity.RESULT_OK, new Intent());
		assertEquals("High Score - 1:01", highScore.getText().toString());
	}

	@Test
	public void menuHidesHighScoreWhenThereIsNone() throws Exception {
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		// With no high_Score_eMax stored, the score view is hidden.
		assertEquals(View.GONE, menu.findViewById(R.id.highScoreImageView).getVisibility());
	}

	@Test
	public void soundAndMusicButtonsSwitchStateAndPicture() throws Exception {
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		View sound = menu.findViewById(R.id.soundButton);
		View music = menu.findViewById(R.id.musicButton);

		// Each button is a toggle: the first click turns its sound or music off and swaps in the
		// _dis picture, and a second click restores both.
		sound.performClick();
		music.performClick();
		assertEquals(false, Sounds.isIsSoundEnabled());
		assertEquals(false, MusicService.isIsMusicEnabled());
		assertEquals(R.drawable.sound_dis, shadowOf(sound.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.music_dis, shadowOf(music.getBackground()).getCreatedFromResId());

		sound.performClick();
		music.performClick();
		assertEquals(true, Sounds.isIsSoundEnabled());
		assertEquals(true, MusicService.isIsMusicEnabled());
		assertEquals(R.drawable.sound, shadowOf(sound.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.music, shadowOf(music.getBackground()).getCreatedFromResId());
	}
}
