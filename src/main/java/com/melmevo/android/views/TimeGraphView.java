/*
 * Abstract view that draws an hour-based time axis under a graph: alternating shaded hour bands,
 * an hour label at each whole-hour boundary, and a bottom border line. Subclasses supply the pixel
 * width of one epoch through getTotalEpochWidth; divided by the epoch length set through
 * setEpochLength, this gives the pixels per hour. setStartTime stores the start and the fraction
 * of an hour left until the next whole hour, so bands and ticks line up with clock hours. Bands
 * and labels are drawn only once both start time and epoch length are positive, and getAxisHeight
 * reports zero until the epoch length is set.
 */
package com.melmevo.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.melmevo.android.R;

public abstract class TimeGraphView extends View {
    
    /**
     * Sentinel for unset times; onDraw tests for values greater than zero, so an unset start or
     * epoch length skips the bands and labels.
     */
    private static final long TIMESTAMP_UNDEFINED = -1;
    
    private long mMillisPerEpoch = TIMESTAMP_UNDEFINED;
    private long mStartTime = TIMESTAMP_UNDEFINED;
    private String mTimezone;
    
    private Drawable mBottomBorder;
    private int mAxisTopPadding = 0;
    
    private Paint mTextPaint = new Paint();
    private String mDateFormat;
    /**
     * Fraction of an hour from the start time to the first whole hour, used to place the first
     * tick; a 10:15 start gives 0.75.
     */
    private float mFirstHourOffset;
    private Drawable mAlternateHourBackground;
    
    public TimeGraphView(Context context) {
        this(context, null);
    }

    public TimeGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeGraphView(Context context,
                         AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);

        // Axis colour defaults to white and text size to 10 pixels when the attributes are absent.
        final TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.HypnogramView,
                                          defStyle, 0);
        mBottomBorder = a.getDrawable(R.styleable.HypnogramView_bottomBorder);
        
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(a.getColor(R.styleable.HypnogramView_axisColor, Color.WHITE));
        mTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.HypnogramView_axisSize, 10));
        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
        // Hour-only patterns for Time.format: a 24-hour clock when the device is set to one,
        // otherwise a 12-hour clock.
        if (DateFormat.is24HourFormat(this.getContext()))
            mDateFormat = "%-k";
        else
            mDateFormat = "%-l";
    }

    public Drawable getAlternativeHourBackground() {
        return mAlternateHourBackground;
    }

    /** Returns the height of the time axis. */
    public int getAxisHeight() {
        // Axis height is the font's line height (bottom minus top) plus the top padding; while no
        // epoch length is set, no room is reserved for the axis.
        if (mMillisPerEpoch > 0) {
            return (int)(mTextPaint.getFontMetrics().bottom - mTextPaint.getFontMetrics().top) + mAxisTopPadding;
        } else
            return 0;
    }

    /** Returns the amount of time a single graph column represents, in milliseconds. */
    public long getEpochLength() {
        return mMillisPerEpoch;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setAlternativeHourBackground(Drawable hourBackground) {
        mAlternateHourBackground = hourBackground;
        invalidate();
    }

    public void setAxisColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setAxisTopPadding(int topPadding) {
        mAxisTopPadding = topPadding;
        // Padding changes getAxisHeight, so a new layout pass is requested instead of only
        // redrawing.
        requestLayout();
    }

    /**
     * @param msec the amount of time a single graph column represents, in milliseconds
     */
    public void setEpochLength(long msec) {
        mMillisPerEpoch = msec;
        invalidate();
    }

    public void setStartTime(long startTime, String timezone) {
        mTimezone = timezone;
        mStartTime = startTime;

        final Time t = new Time(timezone);
        t.set(startTime);
        // Seconds are ignored. Worked case: a 10:15 start gives 1 - 15/60 = 0.75, and a start
        // exactly on the hour gives 1.0, a full hour before the first tick.
        mFirstHourOffset = 1.0f - (t.minute / 60.0f);

        invalidate();
    }

    public void setTypeface(Typeface tf) {
        mTextPaint.setTypeface(tf);
        // A new typeface changes the font metrics and so the axis height, which is why layout is
        // requested.
        requestLayout();
    }

    /**
     * Pixel width of one epoch; dividing it by the epoch length in milliseconds gives the
     * horizontal scale in pixels per millisecond.
     */
    protected abstract float getTotalEpochWidth();

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int top = getPaddingTop();
        final int bottom = getPaddingBottom();
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        final int totalHeight = getHeight();
        final int graphHeight = totalHeight - top - bottom;
        final int totalWidth = getWidth();

        if ((mStartTime > 0) && (mMillisPerEpoch > 0) && (mAlternateHourBackground != null)) {
            final float epochWidth = getTotalEpochWidth();
            final float xAxisScaleFactor = epochWidth / mMillisPerEpoch;
            // Worked case: an epoch width of 2 px and an epoch length of 30000 ms give 2/30000 px
            // per ms, so 3600000 ms spans 240 px per hour.
            final float hourWidthInPixels = xAxisScaleFactor * (1000 * 60 * 60);
            // With offset 0.75 and 240 px per hour, the first band starts 180 px right of the left
            // padding.
            float cumulativeXAxisLocation = left + (mFirstHourOffset * hourWidthInPixels);
            
            while (cumulativeXAxisLocation < (totalWidth - right)) {
                mAlternateHourBackground.setBounds((int)(cumulativeXAxisLocation),
                                                   top,
                                                   (int)(cumulativeXAxisLocation + hourWidthInPixels),
                                                   top + graphHeight);
                mAlternateHourBackground.draw(canvas);
                // Stepping two hours shades every other hour and leaves the hours between bare.
                cumulativeXAxisLocation += hourWidthInPixels * 2;
            }
        }

        if ((mStartTime > 0) && (mMillisPerEpoch > 0)) {
            final float epochWidth = getTotalEpochWidth();
            final float xAxisScaleFactor = epochWidth / mMillisPerEpoch;
            final float hourWidthInPixels = xAxisScaleFactor * (1000 * 60 * 60);
            final Time t = new Time(mTimezone);
            t.set(mStartTime);
            float cumulativeXAxisLocation = left + (mFirstHourOffset * hourWidthInPixels);
            while (cumulativeXAxisLocation < (totalWidth - right)) {
                // Each tick is labelled with the hour it marks, so a 10:15 start gives a first
                // label of 11; normalize rolls hour 24 over into the next day.
                t.hour++;
                t.normalize(true); // the hour each tick represents
                String timeString = t.format(mDateFormat);
                float timestampWidth = mTextPaint.measureText(timeString);
                // The label is centred on the tick position.
                float epochTickX = cumulativeXAxisLocation - (timestampWidth / 2);
                // A label that would be cut off by either view edge is skipped, but the tick
                // position still advances, so later labels stay aligned.
                if ((epochTickX > 0) && ((epochTickX + timestampWidth) < totalWidth)) {
                    canvas.drawText(timeString,
                                    epochTickX, totalHeight - bottom,
                                    mTextPaint);
                }
                cumulativeXAxisLocation += hourWidthInPixels;
            }
        } // else, wait until the start time and the epoch length have both been set

        if (mBottomBorder != null) {
            int bottomBorderHeight = mBottomBorder.getIntrinsicHeight();
            // The border is centred on the graph's bottom edge, and an odd height puts the extra
            // pixel below it: a height of 3 spans 1 pixel above and 2 below.
            mBottomBorder.setBounds(left,
                                    (top + graphHeight) - (int)(Math.floor(bottomBorderHeight / 2.0)),
                                    totalWidth - right,
                                    (top + graphHeight) + (int)(Math.ceil(bottomBorderHeight / 2.0)));
            mBottomBorder.draw(canvas);
        }
    }
}
