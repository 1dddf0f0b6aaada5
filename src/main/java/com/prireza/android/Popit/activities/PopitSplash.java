/*
 * Shows a full-screen landscape splash layout, sets up sounds and analytics, then starts a
 * background thread that waits before opening the menu activity. The wait ends after the splash
 * time or as soon as a touch clears the shared `_active` flag, which `onTouchEvent` writes on the
 * UI thread and the thread polls.
 */
package com.prireza.android.Popit.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.utils.Analytics;
import com.prireza.android.Popit.utils.Sounds;

/**
 * Popit Splash Screen
 */
public class PopitSplash extends Activity {

	/**
	 * Cleared by the first touch-down; volatile so the timer thread sees the change on its next
	 * poll.
	 */
	protected volatile boolean _active = true;
	/**
	 * Total wait in milliseconds, counted in 100 ms steps, so 3000 means at most 30 polls.
	 */
	protected int _splashTime = 3000; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			setContentView(R.layout.splash);
	    	Sounds.initSounds(getBaseContext());
			Analytics.init(getBaseContext());
			
			// thread for displaying the SplashScreen
			Thread splashThread = new Thread() {
				@Override
				public void run() {
					int waited = 0;
					try {
						while(_active && (waited < _splashTime)) {
							sleep(100);
							// Time is only added while still active, so a touch ends the loop on
							// the next check without counting that step.
							if(_active) { waited += 100; }
						}
					} catch(InterruptedException e) {
						// do nothing;
					} finally {
						// Runs on timeout, touch or interrupt alike, so the splash hands over to
						// the menu unless the user has already left it with back.
						if (!isFinishing()) {
							finish();
							startActivity(new Intent("com.prireza.android.Popit.activities.PopitMenu"));
						}
	        		}
	      		}
			};
			splashThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if(evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}
}
