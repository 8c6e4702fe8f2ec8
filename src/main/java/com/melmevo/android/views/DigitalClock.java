package com.melmevo.android.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the current time with strftime-style patterns, one for the 12 hour and one for the 24 hour
 * setting ("%-l" drops the hour's padding). While attached it follows the minute, time and time zone
 * changes and the 12/24 hour setting.
 */
public class DigitalClock extends TextView {
    private String mFormat12 = "%-l:%M %p";
    private String mFormat24 = "%-k:%M";

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public DigitalClock(Context context) {
        super(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The patterns for the 12 hour and the 24 hour setting. */
    public void setFormatStrings(String format12, String format24) {
        mFormat12 = format12;
        mFormat24 = format24;
        updateTime();
    }

    private void updateTime() {
        Time now = new Time();
        now.setToNow();
        setText(now.format(DateFormat.is24HourFormat(getContext()) ? mFormat24 : mFormat12));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        // Also sent when the 12/24 hour setting changes.
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getContext().registerReceiver(mTimeReceiver, filter);
        updateTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mTimeReceiver);
    }
}
