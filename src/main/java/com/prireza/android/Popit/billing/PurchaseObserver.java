/*
 * Subclasses implement the four abstract callbacks, and ResponseHandler calls the package-private
 * post methods. Each post method captures its arguments in a Runnable and queues it on the
 * Handler, then returns at once. The callback runs later, in queue order, on the Handler's thread.
 * The Activity passed to the constructor is not stored; the Handler is the only state.
 */
package com.prireza.android.Popit.billing;

import android.app.Activity;
import android.os.Handler;

import com.prireza.android.Popit.billing.BillingService.RequestPurchase;
import com.prireza.android.Popit.billing.BillingService.RestoreTransactions;
import com.prireza.android.Popit.billing.Consts.PurchaseState;
import com.prireza.android.Popit.billing.Consts.ResponseCode;

/**
 * Receives the billing answers for one screen. ResponseHandler hands them over from any thread;
 * each callback then runs on the UI thread through the given Handler.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		// post only queues the Runnable, so the caller returns before onBillingSupported runs; the
		// captured final parameter keeps the value it had at the call.
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	/**
	 * BillingService.requestPurchase calls responseCodeReceived before purchaseResponse, and a
	 * Handler runs posts in the order queued, so this callback runs before the matching
	 * onPurchaseStateChange.
	 */
	void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
