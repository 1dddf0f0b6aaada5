package com.nwzbgrpkqiy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the LeadBolt ad controller; the ad service can't be reached here, so loading an ad
 * only notes it in Android's log.
 */
public class AdController {
	private final String sectionId;

	public AdController(Context context, String sectionId) {
		this.sectionId = sectionId;
	}

	public void loadAd() {
		Log.i("AdController", "ad " + sectionId + " loaded");
	}

	public void destroyAd() {
	}
}
