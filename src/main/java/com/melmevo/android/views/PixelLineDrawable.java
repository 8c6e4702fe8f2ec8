package com.melmevo.android.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A simple, non-optimized drawable to show a simple colored list of components.
 */
public class PixelLineDrawable extends Drawable {

	private int mSpacing = 1;
	private final Drawable mPixel;

	/**
	 * Create a new line drawable from a pixel (can be color).
	 * 
	 * @param pixel The drawable that is a basic pixel.
	 * @param space The number of pixels between with which to put pixels.
	 */
	public PixelLineDrawable(Drawable pixel, int space) {
		mPixel = pixel;
		mSpacing = space;
	}

	@Override
	public void draw(Canvas canvas) {
		
		final Rect r = getBounds();
		// Draws squares with sides equal to the bounds' width, stacked upward from the bottom with
		// mSpacing gaps. A partial square at the top is skipped. Width 4, height 20 and spacing 1
		// give 4 squares.
		final int size = r.width();
		int y = r.bottom;
		
		while (y >= r.top + size)
		{
			mPixel.setBounds(r.left, y-size, r.right, y);
			mPixel.draw(canvas);
			y -= size + mSpacing;
		}
	}

	@Override
	public int getOpacity() {
		// The gaps are left undrawn, so the result is never opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) { /* Can't do */ }

	@Override
	public void setColorFilter(ColorFilter cf) { /* Can't do */ }
}
