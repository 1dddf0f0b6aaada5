/*
 * Tests the skin shop (PopitSkins) and the achievements screen (PopitTasks) under Robolectric.
 * Each test seeds the shared stats preferences, launches a screen, taps rows by their position
 * inside scrollLayout, and checks the stored keys, row texts, frame drawables and any started
 * activity. openShop stores the launched shop in the skins field, and the skin, frame and tapSkin
 * helpers all read that field. Each test must therefore call openShop before using them.
 */
package com.prireza.android.Popit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prireza.android.Popit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SkinsAndTasksTest extends AppTest {

	/**
	 * Set only by openShop. The helpers below dereference it, so they need a shop launched first.
	 */
	private PopitSkins skins;

	private void openShop() throws Exception {
		skins = AppTest.<PopitSkins>launch(SKINS).get();
	}

	/**
	 * Skin rows are the direct children of scrollLayout, in shop order, so index 0 is the first
	 * skin.
	 */
	private ViewGroup skin(int index) {
		return (ViewGroup) ((ViewGroup) skins.findViewById(R.id.scrollLayout)).getChildAt(index);
	}

	private String text(ViewGroup skin, int child) {
		return ((TextView) skin.getChildAt(child)).getText().toString();
	}

	/**
	 * Gives the resource id the row's frame background was built from: skinoptmark on the selected
	 * skin, skinopt on the others.
	 */
	private int frame(int index) {
		return shadowOf(skin(index).getChildAt(0).getBackground()).getCreatedFromResId();
	}

	/**
	 * ShadowAlertDialog keeps its latest dialog until reset, so a tap that shows no dialog still
	 * returns the one an earlier tap showed.
	 */
	private AlertDialog tapSkin(int index) {
		skin(index).getChildAt(0).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}


	@Test
	public void shopShowsSkinsPricesTimesChoiceAndPoints() throws Exception {
		// Key numbers differ: skinprice3 = 0 marks row 2 as owned, while high_score_3 belongs to
		// row 3, whose 65 seconds show as "1:05". skinChoise 2 selects row 2.
		stats().edit().putInt("skinPoints", 12).putInt("skinprice3", 0).putInt("high_score_3", 65)
				.putInt("skinChoise", 2).commit();
		openShop();
		assertEquals(7, ((ViewGroup) skins.findViewById(R.id.scrollLayout)).getChildCount());
		// An owned row has a single child, since no price or time is shown. Row 0 counts as owned
		// here with no skinprice key set.
		assertEquals(1, skin(0).getChildCount());
		assertEquals("10 SP", text(skin(1), 1));
		assertEquals(1, skin(2).getChildCount());
		assertEquals("20 SP", text(skin(3), 1));
		assertEquals("1:05", text(skin(3), 2));
		assertEquals(R.drawable.skinoptmark, frame(2));
		assertEquals(R.drawable.skinopt, frame(0));
		assertEquals("Skin points: 12", footer(skins));
	}

	@Test
	public void buyingASkinChargesItsPriceAndSelectsIt() throws Exception {
		// 25 points against row 1's 10 SP price leaves 15 after buying, as checked below.
		stats().edit().putInt("skinPoints", 25).commit();
		openShop();
		AlertDialog ask = tapSkin(1);
		assertEquals("Buy this skin?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(15, stats().getInt("skinPoints", 0));
		// Buying row 1 writes skinprice2 = 0, the owned marker, and sets skinChoise to 1.
		assertEquals(0, stats().getInt("skinprice2", -1));
		assertEquals(1, stats().getInt("skinChoise", -1));
		assertEquals(1, skin(1).getChildCount());
		assertEquals(R.drawable.skinoptmark, frame(1));
		assertEquals("Skin points: 15", footer(skins));
	}

	@Test
	public void cancellingAPurchaseChangesNothing() throws Exception {
		stats().edit().putInt("skinPoints", 25).commit();
		openShop();
		tapSkin(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(25, stats().getInt("skinPoints", 0));
		// A cancel must write neither key, not merely leave them at their defaults.
		assertTrue(!stats().contains("skinprice2") && !stats().contains("skinChoise"));
		assertEquals("10 SP", text(skin(1), 1));
	}

	@Test
	public void tooFewPointsOrARefundShowTheNoPointsDialog() throws Exception {
		// 9 points is one short of row 1's 10 SP price.
		stats().edit().putInt("skinPoints", 9).commit();
		openShop();
		assertEquals("Not enough skin points", shadowOf(tapSkin(1)).getTitle().toString());
		// Clears the first dialog so the second check can't pass on the stale one.
		ShadowAlertDialog.reset();

		// isRefunded blocks the purchase even with 100 points, and the points stay untouched.
		stats().edit().putInt("skinPoints", 100).putBoolean("isRefunded", true).commit();
		openShop();
		assertEquals("Not enough skin points", shadowOf(tapSkin(1)).getTitle().toString());
		assertEquals(100, stats().getInt("skinPoints", 0));
	}

	@Test
	public void anOwnedSkinIsSelectedAndTheSelectedOneStartsTheGame() throws Exception {
		stats().edit().putInt("skinprice4", 0).commit();
		openShop();
		// An owned, unselected skin is chosen on the first tap with no dialog. Tapping the already
		// selected skin again starts the game.
		tapSkin(3);
		assertEquals(3, stats().getInt("skinChoise", -1));
		assertEquals(R.drawable.skinoptmark, frame(3));
		assertEquals(R.drawable.skinopt, frame(0));

		tapSkin(3);
		assertEquals(PopitGame.class.getName(), startedActivity(skins));
	}

	@Test
	public void returnFromTheGameReloadsTheShopAndBackReturnsOk() throws Exception {
		openShop();
		tapSkin(0);
		// The stats change after the shop is shown, so the footer and row 0's "0:42" (42 seconds)
		// prove the shop re-reads them on the game's result.
		stats().edit().putInt("skinPoints", 4).putInt("high_score_0", 42).commit();
		shadowOf(skins).receiveResult(new Intent(GAME), Activity.RESULT_OK, new Intent());
		assertEquals("Skin points: 4", footer(skins));
		assertEquals("0:42", text(skin(0), 1));

		// Calls the click handler directly; it ignores the null view here.
		skins.done(null);
		assertTrue(skins.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(skins).getResultCode());
	}

	@Test
	public void achievementsShowTheTasksAndUnlockTheWonOnes() throws Exception {
		// "Light Master" set to true unlocks only task row 2, as the loop below checks.
		stats().edit().putInt("skinPoints", 8).putBoolean("Light Master", true).commit();
		PopitTasks tasks = AppTest.<PopitTasks>launch(TASKS).get();
		ViewGroup list = tasks.findViewById(R.id.scrollLayout);
		// Each task row holds its name at child 0, its reward at child 3 and a lock or unlock
		// status image at child 4.
		assertEquals(10, list.getChildCount());
		ViewGroup first = (ViewGroup) list.getChildAt(0);
		assertEquals("Clean Sweep", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("1 SP", ((TextView) first.getChildAt(3)).getText().toString());
		assertEquals("Skin points: 8", footer(tasks));
		for (int i = 0; i < 10; i++) {
			ImageView status = (ImageView) ((ViewGroup) list.getChildAt(i)).getChildAt(4);
			assertEquals(i == 2 ? R.drawable.stat_unlock : R.drawable.stat_lock,
					shadowOf(status.getDrawable()).getCreatedFromResId());
		}

		tasks.findViewById(R.id.done).performClick();
		assertTrue(tasks.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
	}
}
