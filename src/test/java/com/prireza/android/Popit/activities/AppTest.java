package com.prireza.android.Popit.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.facebook.Session;
import com.prireza.android.Popit.R;
import com.prireza.android.Popit.services.MusicService;
import com.prireza.android.Popit.utils.Sounds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the tests: a fresh app state each test, and activities started by their
 * intent actions as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void resetStaticState() {
		Session.setActiveSession(null);
		MarketBillingService.setAnswers(true, MarketBillingService.CANCELED);
		if (!Sounds.isIsSoundEnabled()) Sounds.changeSoundEnabled();
		if (!MusicService.isIsMusicEnabled()) MusicService.changeMusicEnabled();
	}

	static SharedPreferences stats() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PopitGameStats", Context.MODE_PRIVATE);
	}

	/** Builds the activity that the manifest resolves the action to, and brings it up. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch(String action) throws Exception {
		Intent intent = new Intent(action);
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
		idle();
		return controller;
	}

	static final String MENU = "com.prireza.android.Popit.activities.PopitMenu";
	static final String GAME = "com.prireza.android.Popit.activities.PopitGame";
	static final String SKINS = "com.prireza.android.Popit.activities.PopitSkins";
	static final String TASKS = "com.prireza.android.Popit.activities.PopitTasks";

	/** The points footer of the shop or the achievements screen. */
	static String footer(Activity screen) {
		return ((TextView) screen.findViewById(R.id.skinpointstext)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the given one started for a result, resolved through the manifest. */
	static String startedActivity(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().resolveActivity(started, 0).activityInfo.name;
	}
}
