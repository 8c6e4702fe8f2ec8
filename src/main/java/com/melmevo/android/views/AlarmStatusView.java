/*
 * A TextView that shows one of two states: a "no alarm" message with a mute icon in the default
 * typeface, or an alarm's formatted time in an uppercase asset typeface with an alarm icon. toggle
 * switches between them, and setTime stores the alarm that toggle(true) formats, then switches to
 * that state.
 */
package com.melmevo.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.alarm.Alarms;

public class AlarmStatusView extends TextView {

	private static final String TAG = AlarmStatusView.class.getSimpleName();

	private static final int FONT_SIZE = 20;
	
	private Alarm mAlarm;
	private Typeface mClockopia;

	public AlarmStatusView(Context context)
	{
		this(context, null);
	}
	
	public AlarmStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Log.d(TAG, "Creating alarm status view.");
		
		// Load the clock-opia typeface.
		mClockopia = Typeface.createFromAsset(getResources().getAssets(), "Clockopia.ttf");
		
		// Initially there are no alarms.
		setText(getContext().getString(R.string.no_alarm));
		// The starting state matches toggle(false), except that the text colour is left at the
		// theme default rather than set explicitly.
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm_mute, 0, 0, 0);
		// FONT_SIZE is read as density-independent pixels, so 20 scales with screen density.
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, FONT_SIZE);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public void toggle(boolean on)
	{
		Log.d(TAG, "Toggle alarm status view to: " + on);
		
		// Show that no alarm is set.
		if (!on)
		{
			setTextColor(getResources().getColor(R.color.text_on_black));
			setTypeface(Typeface.DEFAULT);
			setText(getContext().getString(R.string.no_alarm));
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm_mute, 0, 0, 0);
		}
		
		// Show the set alarm time.
		else
		{
			setTextColor(0xffffffff);
			setTypeface(mClockopia);
			setText(Alarms.formatTime(getContext(), mAlarm).toUpperCase());
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm, 0, 0, 0);
		}
	}

	public void setTime(Alarm alarm)
	{
		Log.d(TAG, "Set alarm time to: " + alarm);
		
		mAlarm = alarm;
		// The alarm is stored before toggling because toggle(true) reads mAlarm to build the text.
		toggle(true);
	}
}
