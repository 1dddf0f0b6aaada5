package com.prireza.android.Popit.objects;

/**
 * One numbered item of a game: its number, image, place, colours and motion.
 */
public class Item {
	public int index;
	public int imgType;
	public int mAniIndex;
	public int size;
	public int mDrawX;
	public int mDrawY;
	public int numColor;
	public int imgColor;
	public int rotateSpeed;
	public int movingSpeed;
	public int dirMovingX;
	public int dirMovingY;
}
