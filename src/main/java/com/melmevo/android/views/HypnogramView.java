/*
 * Draws a bar chart in which each data byte is an index into the height array and into either the
 * paint array or the drawable array, and the matching height entry is a fraction of the available
 * height. Bars are rendered into an offscreen bitmap that onSizeChanged allocates, and onDraw
 * rebuilds it only while mInvalidateCache is set. The setters each set that flag.
 * calculateBarDimensions either fits bar width and spacing to the view width or derives spacing
 * from a fixed width. An optional final drawable takes the slot after the last bar and redraws
 * through the drawable callback.
 */
package com.melmevo.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.melmevo.android.Log;
import com.melmevo.android.R;

/**
 * The view which shows a hypnogram.
 */
public class HypnogramView extends TimeGraphView {

	private static final String TAG = HypnogramView.class.getSimpleName();
	
	/**
	 * Marks a width or bar count that was never given, which makes calculateBarDimensions fit bars
	 * to the view width.
	 */
	private static final int NOT_SPECIFIED = -1;

	private int mTotalBars = 1;
	private float mBarSpacingRatio;
	private float mBarSpacing = 1;
	private float mBarWidth = 1;
	private float mSetBarWidth = NOT_SPECIFIED;
	private int mSetTotalBars = NOT_SPECIFIED;
	
	private float[] mHeights;
	private int[] mColors;
	private Drawable[] mDrawables;
	private Paint[] mPaints;
	private Drawable mBarBackground;
	/**
	 * Starts empty so that calculateBarDimensions and getSuggestedMinimumWidth can read its length
	 * before setData is called.
	 */
	private byte[] mData = new byte[0];
	private Drawable mFinalBar;

	/**
	 * Starts true so the first onDraw fills the cache.
	 */
	private boolean mInvalidateCache = true;
	private Bitmap mCache;
	private Canvas mCacheCanvas;

	public HypnogramView(Context context) {
		this(context, null);
	}
	
	public HypnogramView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public HypnogramView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HypnogramView, defaultStyle, 0);

		// A ratio of 0.5 makes the spacing about half of a bar's width.
		mBarSpacingRatio = a.getFloat(R.styleable.HypnogramView_barSpacing, 0.5f);
		mBarBackground = a.getDrawable(R.styleable.HypnogramView_barBackground);
		mSetBarWidth = a.getDimensionPixelSize(R.styleable.HypnogramView_barWidth, NOT_SPECIFIED);
		mSetTotalBars = a.getInteger(R.styleable.HypnogramView_totalBars, NOT_SPECIFIED);
		a.recycle();
	}
	
	public float getBarSpacingRatio() {
		return mBarSpacingRatio;
	}
	
	public float getBarWidth() {
		return mBarWidth;
	}
	
	public byte[] getData() {
		return mData;
	}
	
	public int getTotalBars() {
		return mTotalBars;
	}
	
	public static int[] getZeoColorsDark(Context c) {
		return new int[] {
				c.getResources().getColor(R.color.state_unknown_dark),
				c.getResources().getColor(R.color.state_wake_dark),
				c.getResources().getColor(R.color.state_rem_dark),
				c.getResources().getColor(R.color.state_light_dark),
				c.getResources().getColor(R.color.state_deep_dark),
		};
	}
	
	public static int[] getZeoColorsLight(Context c) {
		return new int[] {
				c.getResources().getColor(R.color.state_unknown_light),
				c.getResources().getColor(R.color.state_wake_light),
				c.getResources().getColor(R.color.state_rem_light),
				c.getResources().getColor(R.color.state_light_light),
				c.getResources().getColor(R.color.state_deep_light),
		};
	}
	
	public void setBarBackground(Drawable d) {
		mBarBackground = d;
		mInvalidateCache = true;
		
		invalidate();
	}

	public void setBarSpacingRatio(float ratio) {
		mBarSpacingRatio = ratio;
		
		requestLayout();
		calculateBarDimensions();
		mInvalidateCache = true;
		invalidate();
	}

	/**
	 * Clearing mDrawables makes onDraw fill plain rectangles with these paints. The arrays need an
	 * entry for every byte value in the data. The cache is marked stale, but no invalidate is
	 * requested here.
	 */
	public void setBarSpecs(float[] heights, int[] colors) {
		mDrawables = null;
		mHeights = heights;
		mColors = colors;
		mPaints = new Paint[mColors.length];
		for (int i = 0; i < mColors.length; i++) {
			mPaints[i] = new Paint();
			mPaints[i].setColor(mColors[i]);
			mPaints[i].setAntiAlias(false);
		}
		
		mInvalidateCache = true;
	}

	/**
	 * A non-null drawable array takes precedence over the paints in onDraw.
	 */
	public void setBarSpecs(float[] heights, Drawable[] drawables) {
		mDrawables = drawables;
		mHeights = heights;

		mInvalidateCache = true;
	}
	
	public void setBarWidth(int barWidth) {
		mSetBarWidth = barWidth;
		
		requestLayout();
		calculateBarDimensions();
		mInvalidateCache = true;
		invalidate();
	}

	public void setData(byte[] data) {
		
		Log.d(TAG, "Setting hypnogram view data to the given data buffer of length: " + data.length);
		
		// Data may have trailing zeroes attributing it.
		// Do a simple check here to detect it.
		if (data.length > 0 && data[data.length -1] == 0)
		{
			// The loop stops at i > 0, so index 0 is never trimmed. For example, [3,2,0,0] keeps 2
			// bytes and [0,0,0] keeps 1.
			int totalData = data.length;
			for (int i = data.length -1; i > 0; i--)
			{
				if (data[i] == 0)
					totalData--;
				else
					break;
			}
			
			mData = new byte[totalData];
			Log.d(TAG, "Detected undefined data trailing the hypnogram. New data length is: " + mData.length);
		}
		else
			mData = new byte[data.length];
			
		// Copy the original data.
		System.arraycopy(data, 0, mData, 0, mData.length);

		// Setup for rendering.
		requestLayout();
		// Runs after mData is replaced because the fitted bar count follows the data length.
		calculateBarDimensions();
		mInvalidateCache = true;
		invalidate();
	}
	
	/**
	 * Set an animation drawable to show at the end of the data.
	 * 
	 * @param finalBar The animation drawable to set or null.
	 */
	public void setFinalBarDrawable(Drawable finalBar)
	{
		// The callback is attached later on the UI thread, and the posted task re-checks
		// mFinalBar. The bar it replaces stops calling back into this view.
		if (mFinalBar != null && mFinalBar != finalBar)
			mFinalBar.setCallback(null);
		// The new drawable is stored before enableAnimations so the posted task sees it.
		mFinalBar = finalBar;
		
		// Safe to run always once a drawable is set.
		enableAnimations();
		
		// Make sure the view is refreshed visually.
		mInvalidateCache = true;
		requestLayout();
		calculateBarDimensions();
		invalidate();
	}

	public void setTotalBars(int totalBars) {
		mSetTotalBars = totalBars;
		// Zero becomes 1 so that the fitted-width formulas never divide by zero.
		if (mSetTotalBars == 0)
			mSetTotalBars = 1;
		
		requestLayout();
		calculateBarDimensions();
		mInvalidateCache = true;
		invalidate();
	}
	
	/**
	 * Animation frames from the final bar arrive here. Each one marks the cache stale so the next
	 * onDraw repaints the frame into the bitmap.
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		mInvalidateCache = true;
		invalidate();
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		if (mSetBarWidth == NOT_SPECIFIED && mSetTotalBars == NOT_SPECIFIED)
			return super.getSuggestedMinimumWidth();
		
		calculateBarDimensions();
		
		int numChunks = mData.length;
		if (mFinalBar != null)
			numChunks++;
		
		// With 10 bars, a width of 4 and a spacing of 2, this gives 10*4 + 9*2 = 58. With no data
		// and no final bar, the count is 0 and the negative result is clamped below.
		int width = (int)((numChunks*mBarWidth) + ((numChunks-1)*mBarSpacing));
		if (width < 0)
			width = 0;
		
		return width;
	}

	@Override
	protected float getTotalEpochWidth() {
		return mBarSpacing + mBarWidth;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mData == null)
		{
			Log.d(TAG, "Attempt to draw hypnogram when no data was known.");
		}
		else
		{
			if (mInvalidateCache) {
				mInvalidateCache = false;
				mCache.eraseColor(0);
				
				float x = 0;
				int paddingTop = getPaddingTop();
				// Space for the axis drawn by the parent class is reserved below the bars.
				int paddingBottom = getPaddingBottom() + getAxisHeight();
				int paddingLeft = getPaddingLeft();
				int availableHeight = getHeight() - paddingTop - paddingBottom;
				
				// Pre-draw the background in bars.
				if (mBarBackground != null)
				{
					// The background fills every bar slot that fits across the view, not only the
					// slots that hold data.
					for (x = paddingLeft; x <= getWidth() - getPaddingRight() - mBarWidth; x += mBarWidth + mBarSpacing) {
						mBarBackground.setBounds((int)x, paddingTop, (int)(x+mBarWidth), paddingTop + availableHeight);
						mBarBackground.draw(mCacheCanvas);
					}
				}
				
				// Pre-draw the data.
				x = paddingLeft;
				for (byte b: mData) {
					// A height of 0.5 with 200 px available gives a 100 px bar that rises from the
					// bottom edge.
					int height = (int) (mHeights[b] * availableHeight);
					if (mDrawables == null)
						mCacheCanvas.drawRect(x, paddingTop + availableHeight - height, x + mBarWidth, paddingTop + availableHeight, mPaints[b]);
					else
					{
						mDrawables[b].setBounds((int)x, (paddingTop + availableHeight - height), (int)(x + mBarWidth), paddingTop + availableHeight);
						mDrawables[b].draw(mCacheCanvas);
					}
					
					x += mBarWidth + mBarSpacing;
				}
				
				// Use the final bar drawable if it is set.
				if (mFinalBar != null)
				{
					// The final bar always fills the full available height.
					mFinalBar.setBounds((int)x, paddingTop, (int)(x+mBarWidth), paddingTop + availableHeight);
					mFinalBar.draw(mCacheCanvas);
				}
			}
			
			canvas.drawBitmap(mCache, 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		calculateBarDimensions();
		// The size is clamped to at least 1 because a bitmap cannot be created with a zero
		// dimension.
		mCache = Bitmap.createBitmap(Math.max(1,w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		mCacheCanvas = new Canvas(mCache);
		mInvalidateCache = true;
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting every drawable lets mFinalBar schedule frames and invalidate through this
		// view.
		return true;
	}
	
	/**
	 * Calculate the bar width and spacing from the view size and the set bar options.
	 */
	private void calculateBarDimensions() {
		if (mSetBarWidth == NOT_SPECIFIED) {
			// Make space for the bars.
			float w = getWidth();
			float availableWidth = w - getPaddingLeft() - getPaddingRight();
			if (mSetTotalBars == NOT_SPECIFIED)
				mTotalBars = mData.length;
			else
				mTotalBars = mSetTotalBars;
			if (mBarSpacingRatio == 0)
				mBarSpacing = 0;
			else {
				// Spacing is ratio times width, so W = N*w + (N-1)*ratio*w, which solves to s =
				// ratio*W/(N+(N-1)*ratio). For example, W=100, N=10 and ratio 0.5 give 50/14.5,
				// truncated to 3.
				mBarSpacing = Math.max(1, (int) ((mBarSpacingRatio*availableWidth) / (mTotalBars + (mTotalBars - 1)*mBarSpacingRatio)));
			}
			// Continuing the example, (100 - 9*3)/10 = 7.3, which truncates to 7.
			mBarWidth = (int) ((availableWidth - ((mTotalBars - 1) * mBarSpacing)) / mTotalBars);
			// When the fitted width drops below 2, bars use width 2 and spacing 1 and may extend
			// past the view.
			if (mBarWidth < 2) {
				mBarSpacing = 1;
				mBarWidth = 2;
			}
		} else {
			mBarWidth = mSetBarWidth;
			if (mBarSpacingRatio == 0)
				mBarSpacing = 0;
			else
				mBarSpacing = Math.max(1, (int) (mBarWidth * mBarSpacingRatio));
		}
	}
	
	private void enableAnimations()
	{
		// The task runs later on the UI thread and reads mFinalBar again, so it starts whichever
		// drawable is current at that point.
		post(new Runnable()
		{
			@Override
			public void run() {
				
				if (mFinalBar != null)
				{
					mFinalBar.setCallback(HypnogramView.this);

					// An AnimationDrawable is started so that it cycles frames. Any other drawable
					// is only invalidated once.
					if (mFinalBar instanceof AnimationDrawable)
						((AnimationDrawable)mFinalBar).start();
					else
						mFinalBar.invalidateSelf();
				}
			}
		});
	}
}
