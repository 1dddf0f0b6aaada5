package com.prireza.android.Popit.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.prireza.android.Popit.billing.Consts.PurchaseState;
import com.prireza.android.Popit.billing.Consts.ResponseCode;

/**
 * Sends the app's billing requests to the store's in-app billing service and hands its answers
 * to ResponseHandler. A request can't be sent before setContext or after unbind.
 */
public class BillingService {
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Asks the store whether it bills this app; the answer reaches onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		if (mContext == null) {
			return false;
		}
		ResponseHandler.checkBillingSupportedResponse(
				MarketBillingService.checkBillingSupported(mContext.getPackageName()));
		return true;
	}

	/**
	 * Asks the store for one product; the response code and the purchase state that the store
	 * answers reach onRequestPurchaseResponse and onPurchaseStateChange.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		if (mContext == null || !MarketBillingService.checkBillingSupported(mContext.getPackageName())) {
			return false;
		}
		RequestPurchase request = new RequestPurchase();
		PurchaseState state = PurchaseState.values()[
				MarketBillingService.requestPurchase(mContext.getPackageName(), productId, developerPayload)];
		ResponseHandler.responseCodeReceived(request,
				state == PurchaseState.CANCELED ? ResponseCode.RESULT_USER_CANCELED : ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(state, productId, 1, System.currentTimeMillis(), developerPayload);
		return true;
	}

	public void unbind() {
		mContext = null;
	}

	public static class RequestPurchase {
	}

	public static class RestoreTransactions {
	}
}
