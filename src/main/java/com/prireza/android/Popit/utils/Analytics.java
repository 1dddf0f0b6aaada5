package com.prireza.android.Popit.utils;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's events. The analytics service cannot be reached here, so each event goes to
 * Android's log under the tag "Analytics".
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, category + "/" + action + "/" + label + "/" + value);
	}
}
