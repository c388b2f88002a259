package it.alnotec.brokenworld.tokens;

import android.graphics.Bitmap;

/**
 * One picture of the set, cut at tile size into its upper and lower half (see
 * GameManager.loadImage).
 */
public class Image
{
	public int id;
	public Bitmap bitmapTop;
	public Bitmap bitmapBottom;
}
