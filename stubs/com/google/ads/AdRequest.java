package com.google.ads;

/**
 * Stand-in for an AdMob ad request; with no ad service here, a test device changes nothing.
 */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String device) {
	}
}
