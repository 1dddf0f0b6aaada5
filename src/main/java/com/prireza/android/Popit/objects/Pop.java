package com.prireza.android.Popit.objects;

/**
 * The pop animation left where a matched item was.
 */
public class Pop {
	public int mAniIndex;
	public int mDrawX;
	public int mDrawY;
	public int size;
	public int imgType;
}
