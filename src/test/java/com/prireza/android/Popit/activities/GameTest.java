/*
 * Each test launches PopitGame through its intent action and taps the view with MotionEvents. Some
 * tests set the view's surface up by hand, which starts its game thread. Private fields of that
 * thread are read by reflection. The tests then check the counter text, the timer, the result code
 * and the stats that a won or lost game stores. Tests started without a surface expect the timer
 * to move only through taps and pickups, for example 0 and then exactly 10.
 */
package com.prireza.android.Popit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;
import com.prireza.android.Popit.R;
import com.prireza.android.Popit.objects.Item;
import com.prireza.android.Popit.services.MusicService;
import com.prireza.android.Popit.utils.Sounds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The shadow applies to every test in this class.
 */
@Config(shadows = GameTest.ShadowSurfaceViewWithSurface.class)
public class GameTest extends AppTest {

	/** Robolectric's surface holder has no Surface; a device's has one, not valid while paused. */
	@Implements(SurfaceView.class)
	public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				// A new Surface is released before it is returned, so its isValid() is false on
				// every call.
				Surface surface = new Surface();
				surface.release();
				return surface;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private ActivityController<PopitGame> controller;
	private PopitGame game;
	private PopitView view;

	private void startGame(boolean withSurface) throws Exception {
		controller = launch(GAME);
		game = controller.get();
		view = game.findViewById(R.id.PopitView);
		// surfaceCreated is called by hand; pauseAndResumeKeepTheGame shows that this call starts
		// a new game thread.
		if (withSurface) {
			view.surfaceCreated(view.getHolder());
		}
	}

	/**
	 * Read again on each call rather than cached, because surfaceCreated puts a new thread in the
	 * view.
	 */
	private PopitView.PopitThread thread() {
		return view.getThread();
	}

	/**
	 * Reads a private field of the current thread by name and casts it unchecked to the caller's
	 * type; a wrong name throws NoSuchFieldException.
	 */
	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field f = PopitView.PopitThread.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(thread());
	}

	private List<Item> items() throws Exception {
		// Element 0 is the next item to tap: the winning test checks that its index runs 1, 2, 3
		// and so on as items pop.
		return field("mItemsObj");
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; idle() then runs the UI updates it posts, such as the counter
		// text.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	private void tapNextItem() throws Exception {
		Item item = items().get(0);
		// Taps the item's centre; for mDrawX 100 and size 60 that is x 130.
		tap(item.mDrawX + item.size / 2, item.mDrawY + item.size / 2);
	}

	private void tapOutsideNextItem() throws Exception {
		Item item = items().get(0);
		// Stays on screen: mDrawX 350 gives x 330, left of the item, and mDrawX 100 with size 60
		// gives x 180, to its right.
		int x = item.mDrawX > 300 ? item.mDrawX - 20 : item.mDrawX + item.size + 20;
		tap(x, item.mDrawY + item.size / 2);
	}

	/** The game thread ends once it has written and drawn a won or lost game. */
	private void waitForEnd(int mode) throws Exception {
		// Waits at most five seconds; if the thread is still running, the mode check below fails.
		thread().join(5000);
		assertEquals(mode, thread().getModeState());
		idle();
	}

	private String counter() {
		return ((TextView) game.findViewById(R.id.counter)).getText().toString();
	}

	@Test
	public void playingAllFiftyInOrderWinsAndRecordsTheTime() throws Exception {
		startGame(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertEquals(50, items().size());
		TextView timer = game.findViewById(R.id.timer);
		// Polls for up to about five seconds until the running thread moves the timer off 0:00.
		for (int i = 0; i < 50 && timer.getText().toString().equals("0:00"); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(timer.getText().toString().matches("0:0[1-5]"));
		for (int n = 1; n <= 50; n++) {
			assertEquals(n, items().get(0).index);
			tapNextItem();
		}
		assertTrue(items().isEmpty());
		waitForEnd(thread().STATE_WIN);

		// mTimerLimit holds the elapsed seconds, and the records store that same number.
		int time = thread().mTimerLimit;
		// A win that sets a record pays 3 points here. The fast aquarium win adds 10 more for its
		// task.
		assertEquals(1 + 2, stats().getInt("skinPoints", 0));
		assertEquals(time, stats().getInt("high_score_0", -1));
		assertEquals(time, stats().getInt("high_Score_eMax", -1));
		// is_high_score gets the skin number of a new record: 0 here, 6 in the aquarium test. It
		// stays absent (read as -1) when no record is beaten.
		assertEquals(0, stats().getInt("is_high_score", -1));

		// Any tap after the end finishes the activity with RESULT_OK.
		tap(300, 200);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
	}

	@Test
	public void everySkinBuildsFiftyNumberedItems() throws Exception {
		for (int skin = 0; skin < 7; skin++) {
			// "skinChoise" is the stored key as spelled; skins 0 to 6 follow SCREEN_NAMES.
			stats().edit().putInt("skinChoise", skin).commit();
			startGame(false);
			List<Item> items = items();
			assertEquals(50, items.size());
			for (int i = 0; i < 50; i++) {
				assertEquals(i + 1, items.get(i).index);
			}
			// Each game is torn down before the next skin launches a new one.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void onlyTheLowestItemPopsOtherTapsCostTenSecondsAndTheTopBandIsIgnored() throws Exception {
		startGame(false);
		Item first = items().get(0);
		// y 10 is in the top band: the tap pops nothing and adds no time.
		tap(first.mDrawX + first.size / 2, 10);
		assertEquals(0, thread().mTimerLimit);
		assertEquals(50, items().size());

		tapOutsideNextItem();
		// A tap that misses the next item adds 10 seconds.
		assertEquals(10, thread().mTimerLimit);
		assertEquals(50, items().size());

		tapNextItem();
		assertEquals(49, items().size());
		// The counter shows the next number to tap, so 2 after item 1 pops.
		assertEquals("2", counter());
		assertEquals(10, thread().mTimerLimit);
	}

	@Test
	public void winPaysSkinTasksOncePerInstallAndKeepsBetterRecords() throws Exception {
		// The stored records 5 and 4 beat any time of 30 s or more, and Aquarium Ace is already
		// set, so this win pays no task and writes no record.
		stats().edit().putInt("skinChoise", 6).putInt("high_score_6", 5).putInt("high_Score_eMax", 4)
				.putBoolean("Aquarium Ace", true).commit();
		startGame(true);
		thread().mTimerLimit = 30;
		while (!items().isEmpty()) tapNextItem();
		waitForEnd(thread().STATE_WIN);
		assertEquals(1 + 2, stats().getInt("skinPoints", 0));
		assertEquals(5, stats().getInt("high_score_6", 0));
		assertEquals(4, stats().getInt("high_Score_eMax", 0));
		assertEquals(-1, stats().getInt("is_high_score", -1));
	}

	@Test
	public void fastWinOnASkinPaysItsTaskAndMarksIt() throws Exception {
		stats().edit().putInt("skinChoise", 6).putInt("skinPoints", 7).commit();
		startGame(true);
		while (!items().isEmpty()) tapNextItem();
		waitForEnd(thread().STATE_WIN);
		// 7 stored, plus 3 for the win, plus 10 for the skin's task = 20.
		assertEquals(7 + 1 + 2 + 10, stats().getInt("skinPoints", 0));
		assertTrue(stats().getBoolean("Aquarium Ace", false));
		assertEquals(6, stats().getInt("is_high_score", -1));
	}

	@Test
	public void atFourMinutesTheGameIsLostAndOnlyPointsAreWritten() throws Exception {
		stats().edit().putInt("skinPoints", 7).commit();
		startGame(true);
		tapNextItem();
		// 240 s, four minutes, makes the running thread end the game as lost.
		thread().mTimerLimit = 240;
		waitForEnd(thread().STATE_LOSE);
		assertEquals(7, stats().getInt("skinPoints", 0));
		assertFalse(stats().contains("high_score_0"));
		assertFalse(stats().contains("is_high_score"));
		tap(300, 200);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
	}

	private void tapPickup(int type) throws Exception {
		// Each specialMsgFrame entry holds the pickup's x at [1] and y at [2]; the tap lands 2 px
		// inside that corner.
		thread().addNewSpecialMessage(type);
		List<int[]> pickups = field("specialMsgFrame");
		int[] pickup = pickups.get(pickups.size() - 1);
		tap(pickup[1] + 2, pickup[2] + 2);
		assertFalse(pickups.contains(pickup));
	}

	@Test
	public void pickupsActWhenTapped() throws Exception {
		startGame(false);
		thread().mTimerLimit = 30;
		tapPickup(0);
		// Type 0 takes 6 s off, 30 to 24, and type 1 puts them back.
		assertEquals(24, thread().mTimerLimit);
		tapPickup(1);
		assertEquals(30, thread().mTimerLimit);
		tapPickup(3);
		// Type 3 pops six items, 50 to 44, so the next number is 7.
		assertEquals(44, items().size());
		assertEquals("7", counter());
		tapPickup(4);
		assertTrue((Boolean) field("isSpecialStop"));
		tapPickup(2);
		// Type 2 fills gunAnim with one entry per remaining item, 50 here.
		assertEquals(50, ((List<?>) field("gunAnim")).size());
	}

	@Test
	public void pickupAppearsAtItsTime() throws Exception {
		startGame(true);
		List<int[]> planned = field("randomSpecialMessages");
		// Entry [0] is the second at which a pickup is due; all entries due at that same second
		// are counted.
		int second = planned.get(0)[0];
		int due = 0;
		for (int[] entry : planned.toArray(new int[0][])) if (entry[0] == second) due++;
		thread().mTimerLimit = second;
		List<int[]> shown = field("specialMsgFrame");
		// Polls up to about one second for the running thread to show the due pickups.
		for (int i = 0; i < 40 && shown.size() < due; i++) Thread.sleep(25);
		assertEquals(due, shown.size());
	}

	@Test
	public void pauseAndResumeKeepTheGame() throws Exception {
		startGame(true);
		tapNextItem();
		tapOutsideNextItem();
		Thread oldThread = thread();
		KeyguardManager.KeyguardLock keyguard =
				((KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		// The keyguard is expected to be off while the game is shown and back on after pause.
		assertFalse(shadowOf(keyguard).isEnabled());
		controller.pause();
		assertTrue(shadowOf(keyguard).isEnabled());
		// Destroying the surface ends the game thread.
		view.surfaceDestroyed(view.getHolder());
		assertFalse(oldThread.isAlive());
		controller.resume();
		assertFalse(shadowOf(keyguard).isEnabled());
		view.surfaceCreated(view.getHolder());
		assertTrue(thread() != oldThread && thread().isAlive());
		// The new thread carries on the same game: the popped item stays gone, the 10-second
		// penalty is kept, and the next tap makes the counter 3.
		assertEquals(49, items().size());
		assertTrue(thread().mTimerLimit >= 10);
		tapNextItem();
		assertEquals(48, items().size());
		assertEquals("3", counter());
	}

	@Test
	public void recreatedGameKeepsItsTime() throws Exception {
		startGame(false);
		thread().mTimerLimit = 42;
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// A new activity built from the saved Bundle is expected to restore the timer to 42.
		controller = Robolectric.buildActivity(PopitGame.class, new Intent(GAME)).setup(saved);
		view = controller.get().findViewById(R.id.PopitView);
		assertEquals(42, thread().mTimerLimit);
	}

	@Test
	public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
		// Called first so that the pool exists and its played list can be cleared before the tap.
		Sounds.initSounds(RuntimeEnvironment.getApplication());
		Field f = Sounds.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(null);
		shadowOf(pool).clearPlayed();
		startGame(false);
		tapNextItem();
		// R.raw.hit is sound 13, played when the next item is hit.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.hit));
		Sounds.changeSoundEnabled();
		shadowOf(pool).clearPlayed();
		tapNextItem();
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.hit));
	}

	@Test
	public void musicPlaysWhileTheGameIsVisibleAndMusicIsOn() throws Exception {
		startGame(false);
		// Launching the game starts MusicService, and pausing stops it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
		controller.pause();
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		MusicService.changeMusicEnabled();
		controller.resume();
		// With music switched off, resume starts no service. AppTest switches music back on before
		// the next test.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void theMusicServiceLoopsTheMusicUntilItIsStopped() throws Exception {
		// Gives the shadow player media info so that it can be created from the raw resource.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
		Field f = MusicService.class.getDeclaredField("player");
		f.setAccessible(true);
		MediaPlayer player = (MediaPlayer) f.get(service.get());
		assertTrue(player.isLooping() && player.isPlaying());
		service.destroy();
		// stop and release in onDestroy leave the player in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void freeVersionShowsABannerAndThePaidOneNone() throws Exception {
		startGame(false);
		assertNotNull(banner());
		stats().edit().putBoolean("isFreeVersion", false).commit();
		// A fresh launch reads the stored isFreeVersion false and is expected to add no AdView.
		startGame(false);
		assertNull(banner());
	}

	private AdView banner() {
		ViewGroup layout = game.findViewById(R.id.gameLayout);
		// Only the direct children of gameLayout are searched.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) return (AdView) layout.getChildAt(i);
		}
		return null;
	}
}
