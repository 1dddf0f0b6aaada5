package com.prireza.android.Popit.billing;

/**
 * The answers of the store's in-app billing service.
 */
public class Consts {

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }

	/**
	 * In the order of the store's state numbers: 0 purchased, 1 canceled, 2 refunded.
	 */
	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }
}
