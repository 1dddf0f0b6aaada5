/*
 * The tests press the purchase button and let the stubbed MarketBillingService answer with the
 * state given to setAnswers. AppTest resets that to supported and CANCELED before each test.
 * Answers reach the screens as posted callbacks, so a test calls idle() before it checks the
 * stored stats or the footers.
 */
package com.prireza.android.Popit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.prireza.android.Popit.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends AppTest {

	private static void buy(Activity screen) {
		screen.findViewById(R.id.purchaseButton).performClick();
	}


	@Test
	public void buyingOnTheMenuAddsSixtyPointsOnceTheStoreAnswersPaid() throws Exception {
		stats().edit().putInt("skinPoints", 5).commit();
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		MarketBillingService.setAnswers(true, MarketBillingService.PURCHASED);
		buy(menu);
		// The paid answer is only queued at this point, so the stored points are still 5.
		assertEquals(5, stats().getInt("skinPoints", 0));
		idle();
		// 5 + 60 = 65 once the queued callback has run, and the paid answer also stores
		// isFreeVersion as false.
		assertEquals(65, stats().getInt("skinPoints", 0));
		assertFalse(stats().getBoolean("isFreeVersion", true));
	}

	@Test
	public void anUnpaidAnswerChangesNothing() throws Exception {
		// With the default CANCELED answer, no stats key is written.
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		buy(menu);
		idle();
		assertFalse(stats().contains("skinPoints"));
		assertFalse(stats().contains("isFreeVersion"));
	}

	@Test
	public void afterReturningFromTheShopTheMenuGetsItsAnswersAgain() throws Exception {
		// Replays Android's order for opening the shop and going back. The shop stops and is
		// destroyed only after the menu has started again. ResponseHandler.unregister removes only
		// its own observer, so the menu's observer must still be the registered one when the
		// purchase answer comes.
		ActivityController<PopitMenu> menu = launch(MENU);
		menu.pause();
		ActivityController<PopitSkins> skins = launch(SKINS);
		menu.stop();
		skins.pause();
		menu.restart().start().resume();
		skins.stop().destroy();
		MarketBillingService.setAnswers(true, MarketBillingService.PURCHASED);
		buy(menu.get());
		idle();
		assertEquals(60, stats().getInt("skinPoints", 0));
	}

	@Test
	public void paidAnswersReachTheShopAndTheAchievementsFooters() throws Exception {
		// Set before launch so that the shop's first request is already answered as paid.
		MarketBillingService.setAnswers(true, MarketBillingService.PURCHASED);
		PopitSkins skins = AppTest.<PopitSkins>launch(SKINS).get();
		buy(skins);
		idle();
		assertEquals("Skin points: 60", footer(skins));

		PopitTasks tasks = AppTest.<PopitTasks>launch(TASKS).get();
		buy(tasks);
		idle();
		// Both footers read the same stored points: 60 from the shop plus 60 bought here.
		assertEquals("Skin points: 120", footer(tasks));
		assertEquals(120, stats().getInt("skinPoints", 0));
		assertFalse(stats().getBoolean("isFreeVersion", true));
	}

	@Test
	public void aRefundIsStoredAndTheShopThenRefusesToSellSkins() throws Exception {
		stats().edit().putInt("skinPoints", 50).commit();
		// A REFUNDED answer is expected to set isRefunded and leave the 50 stored points alone.
		MarketBillingService.setAnswers(true, MarketBillingService.REFUNDED);
		PopitSkins skins = AppTest.<PopitSkins>launch(SKINS).get();
		buy(skins);
		idle();
		assertTrue(stats().getBoolean("isRefunded", false));
		((ViewGroup) ((ViewGroup) skins.findViewById(R.id.scrollLayout)).getChildAt(1)).getChildAt(0).performClick();
		idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not enough skin points", shadowOf(shown).getTitle().toString());
		assertEquals(50, stats().getInt("skinPoints", 0));
	}

	@Test
	public void withoutBillingThePurchaseButtonIsHiddenAndTheShopSaysSo() throws Exception {
		// Billing unsupported: each screen is expected to hide its button and show the unavailable
		// dialog as it opens.
		MarketBillingService.setAnswers(false, MarketBillingService.CANCELED);
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		assertEquals(View.GONE, menu.findViewById(R.id.purchaseButton).getVisibility());
		assertSaysUnavailable();
		PopitTasks tasks = AppTest.<PopitTasks>launch(TASKS).get();
		assertEquals(View.GONE, tasks.findViewById(R.id.purchaseButton).getVisibility());
		assertSaysUnavailable();
		PopitSkins skins = AppTest.<PopitSkins>launch(SKINS).get();
		assertEquals(View.GONE, skins.findViewById(R.id.purchaseButton).getVisibility());
		assertSaysUnavailable();
	}

	private static void assertSaysUnavailable() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Purchases unavailable", shadowOf(dialog).getTitle().toString());
		// Cleared so that the next screen's check sees only the dialog that screen shows, not the
		// previous one.
		ShadowAlertDialog.reset();
	}
}
