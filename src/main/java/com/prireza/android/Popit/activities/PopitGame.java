/*
 * Runs the game screen in fullscreen landscape, connecting the layout's PopitView and its thread
 * to the timer, counter and done views. When the "PopitGameStats" preferences mark a free version
 * (the default is true), a banner ad is added with its size chosen by screen width. The lifecycle
 * callbacks drive the thread: onCreate restores or readies it and then sets it running, onResume
 * calls do_resume and may start the music service, onPause calls do_stop and stops the service,
 * and onDestroy frees it.
 */
package com.prireza.android.Popit.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.services.MusicService;
import com.prireza.android.Popit.utils.Sounds;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class PopitGame extends Activity {
	private static final String TAG = "PopitGame";
	private PopitView.PopitThread mPopitThread;
	private PopitView mPopitView;
	private TextView mTimerView;
	private Button mDoneView;
	private TextView mCounterView;
	FrameLayout mainlayout;
	SharedPreferences gameStats;
	SharedPreferences.Editor prefEditor;
	private Intent svc;
	private AdView adView;
	private int screenWidth;
	private KeyguardManager.KeyguardLock mLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		KeyguardManager mKeyGuardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The lock is disabled in onResume and re-enabled in onPause, so the lock screen is held
		// off only while this activity is in the foreground.
		mLock = mKeyGuardManager.newKeyguardLock("keyguard");
		setContentView(R.layout.game);
		mainlayout = (FrameLayout) findViewById(R.id.gameLayout);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		gameStats = getSharedPreferences("PopitGameStats", MODE_PRIVATE);
		prefEditor = gameStats.edit();
		svc = new Intent(PopitGame.this, MusicService.class);
		try {
			gameStats = getSharedPreferences("PopitGameStats", MODE_PRIVATE);
			boolean isFreeVersion = gameStats.getBoolean("isFreeVersion", true);
			String isTesting = getResources().getString(R.string.isTesting);
			if (isFreeVersion) {
				// The width check picks the ad size: a 1280-pixel-wide screen gets IAB_BANNER,
				// while an 800-pixel screen gets BANNER.
				if (screenWidth > 1000) {
					adView = new AdView(this, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				} else {
					adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				}
				adView.setGravity(Gravity.TOP | Gravity.LEFT);
				mainlayout.addView(adView);
				AdRequest request = new AdRequest();
				// Only the exact resource string "true" adds the emulator as a test device; any
				// other value requests normal ads.
				if ("true".equals(isTesting)) {
					request.addTestDevice(AdRequest.TEST_EMULATOR);
				}
				adView.loadAd(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mPopitView = (PopitView) findViewById(R.id.PopitView);
		mPopitThread = mPopitView.getThread();
		mTimerView = (TextView) findViewById(R.id.timer);
		mPopitView.setTimerView(mTimerView);
		mCounterView = (TextView) findViewById(R.id.counter);
		mPopitView.setCounterView(mCounterView);
		mDoneView = (Button) findViewById(R.id.done);
		mPopitView.setDoneView(mDoneView);
		if (savedInstanceState == null) {
			// We were just launched -- set up a new game
			mPopitThread.setState(mPopitThread.STATE_READY);
		} else {
			// We are being restored
			mPopitThread.restoreState(savedInstanceState);
		}
		// This runs after both branches, so a restored game goes straight back to the running
		// state.
		mPopitThread.setState(mPopitThread.STATE_RUNNING);
		mDoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playing sound 1 and then returning RESULT_OK with an empty intent lets the
				// caller know the game ended through this button.
				Sounds.playSound(1);
				Intent mIntent = new Intent();
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The thread writes its own state into the bundle, and onCreate hands that bundle back
		// through restoreState.
		mPopitThread.saveState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		return null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLock.disableKeyguard();

		// The thread is fetched from the view again here instead of using the field that onCreate
		// stored.
		mPopitThread = mPopitView.getThread();
		mPopitThread.do_resume();
		// Music starts only when MusicService reports that it is enabled; onPause stops the
		// service either way.
		if (MusicService.isIsMusicEnabled() && svc != null) {
			startService(svc);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLock.reenableKeyguard();
		mPopitThread = mPopitView.getThread();
		mPopitThread.do_stop();
		if (svc != null) {
			stopService(svc);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The ad is destroyed before super.onDestroy, and the thread is freed afterwards; the view
		// references are then set to null.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		mPopitThread = mPopitView.getThread();
		mPopitThread.freeAll();
		mPopitThread = null;
		mPopitView = null;
		mCounterView = null;
		mDoneView = null;
		mTimerView = null;
	}
}
