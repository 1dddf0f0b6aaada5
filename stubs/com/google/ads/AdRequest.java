package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for an AdMob ad request: it only keeps the test devices it is given.
 */
public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	final Set<String> testDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		testDevices.add(device);
	}
}
