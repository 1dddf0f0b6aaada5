/*
 * Tests Facebook login, record-sharing offers, the ad counter and the rating prompt on the menu
 * and the shop, running against the stub Session and WebDialog. loggedInMenu opens a session by
 * clicking login. returnWithRecord writes a pending record and then fakes a game returning
 * RESULT_OK. shareThenPress accepts the offer and presses a button in the feed dialog. field reads
 * a screen's private fields by reflection, so tests can check what the screen keeps after a dialog
 * closes.
 */
package com.prireza.android.Popit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.prireza.android.Popit.R;
import com.prireza.android.Popit.fb.FBApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SocialTest extends AppTest {

	/**
	 * With the stub Session, the login click opens the session at once, so the menu comes back
	 * already logged in.
	 */
	private static PopitMenu loggedInMenu() throws Exception {
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		menu.findViewById(R.id.buttonLoginLogout).performClick();
		return menu;
	}

	/** A game that set a new record on the given skin returns to the screen. */
	private static void returnWithRecord(Activity screen, int skin, int seconds) {
		// is_high_score holds the skin index of a pending record. The screen resets it to -1 once
		// it has handled the record, which several tests check.
		stats().edit().putInt("is_high_score", skin).putInt("high_score_" + skin, seconds).commit();
		returnFromChild(screen);
	}

	private static void returnFromChild(Activity screen) {
		// Registers a pending request for GAME with code 0, which receiveResult must match before
		// it will deliver the result. idle then runs the work the result posts.
		screen.startActivityForResult(new Intent(GAME), 0);
		shadowOf(screen).receiveResult(new Intent(GAME), Activity.RESULT_OK, new Intent());
		idle();
	}

	/** The feed dialog's Share (1) or Cancel (2) button, after Share on the record dialog. */
	private static void shareThenPress(int button) {
		// The offer dialog's views carry plain ids: 1 is the message, 3 is Share and 4 is "no
		// thanks", as the tests use them.
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(3).performClick();
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		// The content's first child is the stub feed layout: child 0 is the post text, 1 is Share
		// and 2 is Cancel.
		ViewGroup content = (ViewGroup) ((ViewGroup) feed.findViewById(android.R.id.content)).getChildAt(0);
		// The 75 seconds written by returnWithRecord show as "1:15".
		assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("in 1:15"));
		content.getChildAt(button).performClick();
		idle();
	}

	private static Object field(Activity screen, String name) throws Exception {
		// getDeclaredField searches only the screen's own class, not its superclasses, so the
		// field must be declared there.
		Field f = screen.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	@Test
	public void loginOpensTheSessionAndHidesTheButton() throws Exception {
		PopitMenu menu = loggedInMenu();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(View.GONE, menu.findViewById(R.id.buttonLoginLogout).getVisibility());
	}

	@Test
	public void aRecreatedMenuGetsItsSessionAndUserBack() throws Exception {
		ActivityController<PopitMenu> first = Robolectric.buildActivity(PopitMenu.class, new Intent(MENU)).setup();
		first.get().findViewById(R.id.buttonLoginLogout).performClick();
		Bundle saved = new Bundle();
		// The bundle carries the session state from saveInstanceState, plus the login flag, user
		// JSON and friends JSON under FBApplication's keys.
		first.saveInstanceState(saved);
		saved.putBoolean(FBApplication.getLoggedInKey(), true);
		saved.putString(FBApplication.getCurrentFbUserKey(), "{\"id\":\"42\"}");
		ArrayList<String> friends = new ArrayList<String>();
		friends.add("{\"id\":\"7\"}");
		saved.putStringArrayList(FBApplication.getFriendsKey(), friends);
		// Clearing the active session means the recreated menu can only get an open session from
		// the bundle.
		Session.setActiveSession(null);

		PopitMenu menu = Robolectric.buildActivity(PopitMenu.class, new Intent(MENU)).setup(saved).get();
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(View.GONE, menu.findViewById(R.id.buttonLoginLogout).getVisibility());
		FBApplication app = (FBApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.isLoggedIn());
		assertEquals("42", app.getCurrentFBUser().getId());
		// The ids 42 and 7 come back through the GraphUser getter, which reads the JSON "id"
		// field.
		assertEquals("7", app.getFriends().get(0).getId());
	}

	@Test
	public void aNewRecordIsOfferedForSharingAndSharedFromTheMenu() throws Exception {
		PopitMenu menu = loggedInMenu();
		stats().edit().putInt("high_Score_eMax", 59).commit();
		returnWithRecord(menu, 2, 75);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// Skin 2 is shown as "Duck Hunt", and its 75 seconds read as "1:15".
		assertEquals("YAY!!! new best score.\n \"Duck Hunt\" in 1:15\n", ((TextView) offer.findViewById(1)).getText().toString());
		assertEquals(-1, stats().getInt("is_high_score", 0));

		shareThenPress(1);
		// After a successful share, the screen drops its dialog and shows no error toast.
		assertNull(field(menu, "dialog"));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aFailedShareShowsTheNetworkErrorAndACancelDoesNot() throws Exception {
		PopitMenu menu = loggedInMenu();
		returnWithRecord(menu, 2, 75);
		// Cancel completes with the canceled exception, which must not raise the network-error
		// toast.
		shareThenPress(2);
		assertNull(ShadowToast.getLatestToast());

		// A second record is needed because the first offer was already used up.
		returnWithRecord(menu, 2, 75);
		ShadowDialog.getLatestDialog().findViewById(3).performClick();
		// Closing the session after the feed dialog is built sends the stub's Share down its error
		// path.
		Session.getActiveSession().closeAndClearTokenInformation();
		ViewGroup feed = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		feed.getChildAt(1).performClick();
		idle();
		assertEquals("Network error, please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noThanksClosesTheOfferAndWithoutASessionNoneShows() throws Exception {
		PopitMenu menu = loggedInMenu();
		returnWithRecord(menu, 2, 75);
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(4).performClick();
		assertTrue(!offer.isShowing());

		Session.getActiveSession().closeAndClearTokenInformation();
		// Clears the latest dialog, so the null check proves the second return showed no new one.
		ShadowDialog.reset();
		returnWithRecord(menu, 1, 75);
		assertNull(ShadowDialog.getLatestDialog());
		// Without a session, no offer appears, yet the pending record is still cleared to -1.
		assertEquals(-1, stats().getInt("is_high_score", 0));
	}

	@Test
	public void theShopOffersANewRecordForSharingToo() throws Exception {
		loggedInMenu();
		PopitSkins skins = AppTest.<PopitSkins>launch(SKINS).get();
		returnWithRecord(skins, 2, 75);
		assertEquals("YAY!!! new best score.\n \"Duck Hunt\" in 1:15\n",
				((TextView) ShadowDialog.getLatestDialog().findViewById(1)).getText().toString());
		shareThenPress(1);
		assertNull(field(skins, "dialog"));
		assertEquals(-1, stats().getInt("is_high_score", 0));
	}

	private static long adCount() {
		// Returns -1 while the counter key has never been written.
		return RuntimeEnvironment.getApplication().getSharedPreferences("adCounter", Context.MODE_PRIVATE).getLong("menu_launch_count", -1);
	}

	@Test
	public void theFifthReturnLoadsAnAdInTheFreeVersionOnly() throws Exception {
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		// Each of the first four returns adds one. The fifth resets the count to 0 and creates the
		// ad controller.
		for (int i = 1; i <= 4; i++) {
			returnFromChild(menu);
			assertEquals(i, adCount());
		}
		returnFromChild(menu);
		assertEquals(0, adCount());
		assertTrue(field(menu, "myController") != null);

		// In the paid version, five shop returns count from 0 up to 5 with no reset and leave no
		// ad controller.
		stats().edit().putBoolean("isFreeVersion", false).commit();
		PopitSkins skins = AppTest.<PopitSkins>launch(SKINS).get();
		for (int i = 1; i <= 5; i++) returnFromChild(skins);
		assertEquals(5, adCount());
		assertNull(field(skins, "myController"));
	}

	@Test
	public void theRatingPromptShowsOnceDueAndNeverAfterNoThanks() throws Exception {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// A launch count of 6 and a first launch four days back make the prompt due on the next
		// return.
		rater.edit().putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		PopitMenu menu = AppTest.<PopitMenu>launch(MENU).get();
		returnFromChild(menu);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Popit", shadowOf(prompt).getTitle().toString());
		// The negative button is the "no thanks" choice, after which a later return shows no
		// prompt.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		ShadowAlertDialog.reset();
		returnFromChild(menu);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
