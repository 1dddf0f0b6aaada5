/*
 * app_launched adds one to the stored count, stores the first call's time, and opens the dialog
 * once both thresholds are met. Only the Rate and No buttons stop later prompts. "Remind me later"
 * leaves the flag unset, so the dialog shows again on every later call.
 */
package com.prireza.android.Popit.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been used often enough for long enough. Counts the
 * calls and the first call's date in its own preferences, "apprater".
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Once either the Rate or the No button has set this flag, calls stop counting and never
		// prompt again.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first date has been saved yet.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// Both must hold: at least the seventh call, and 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms
		// since the first one. The 24L keeps the product in long arithmetic.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, editor);
		}
		// show() does not block, so this commit runs right away and stores the count and date
		// whatever the user later picks.
		editor.commit();
	}

	private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
			.setTitle("Rate Popit")
			.setMessage("If you enjoy Popit, please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate Popit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Commits through the same editor that app_launched already committed, so only
					// the new flag is pending here.
					editor.putBoolean("dontshowagain", true).commit();
					// Opens this package's page in the store through a market: URI.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", null)
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
