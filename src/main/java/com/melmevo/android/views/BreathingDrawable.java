package com.melmevo.android.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;

/**
 * A simple Drawable wrapper that causes it to pulse on fade.
 */
public class BreathingDrawable extends Drawable {

	private final Drawable mChild;
	private long mStartTime;
	private long mDuration;
	
	/**
	 * Create a new BreathingDrawable containing a child.
	 * 
	 * @param child The drawable to cause to breath.
	 * @param duration The duration for one breath cycle.
	 */
	public BreathingDrawable(Drawable child, int duration)
	{
		mChild = child;
		mDuration = duration;
		mStartTime =AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	public void draw(Canvas canvas)
	{
		mChild.setBounds(getBounds());
		// Maps elapsed time within one cycle to 0..511, then folds values above 255 back down so
		// alpha rises and falls. With duration 1000, 750 ms in gives 384, which folds to 127.
		int alpha = (int)(((AnimationUtils.currentAnimationTimeMillis()-mStartTime)%mDuration)*512L/mDuration);
		if (alpha > 255)
			alpha = 511-alpha;
		mChild.setAlpha(alpha);
		mChild.draw(canvas);
		// Requesting a redraw on every draw keeps the pulse running for as long as the drawable is
		// shown.
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) { /* Can't do it */ }

	@Override
	public void setColorFilter(ColorFilter cf) { /* Can't do it */ }
}
