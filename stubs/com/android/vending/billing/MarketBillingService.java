package com.android.vending.billing;

/**
 * Stand-in for the store's in-app billing service, which can't be reached here. It bills every
 * app and answers every purchase unpaid (canceled). Only a test's own call to setAnswers makes it
 * refuse billing or answer purchases paid or refunded.
 */
public class MarketBillingService {
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;
	public static final int REFUNDED = 2;

	private static boolean billingSupported = true;
	private static int purchaseAnswer = CANCELED;

	public static synchronized void setAnswers(boolean supported, int purchaseState) {
		billingSupported = supported;
		purchaseAnswer = purchaseState;
	}

	public static synchronized boolean checkBillingSupported(String packageName) {
		return billingSupported;
	}

	/**
	 * Returns the purchase state the store answers: PURCHASED, CANCELED or REFUNDED.
	 */
	public static synchronized int requestPurchase(String packageName, String productId, String developerPayload) {
		return purchaseAnswer;
	}
}
