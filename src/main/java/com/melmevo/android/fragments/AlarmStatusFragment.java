/*
 * Shows the earliest stored alarm in a single text view, or a muted "no alarm" look, and opens the
 * alarm clock screen when tapped. A cursor loader on the earliest-alarm URI delivers the data.
 * onLoadFinished restyles the view on every delivery, so the display follows alarm changes while
 * the loader runs.
 */
package com.melmevo.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.alarm.AlarmClockActivity;
import com.melmevo.android.alarm.Alarms;

public class AlarmStatusFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Loaded from an asset on each onCreateView and used only when an alarm is shown.
	 */
	private Typeface mClockopia;
	private int mAlarmOnColor;
	private int mAlarmOffColor;
	private TextView mAlarmText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_alarm_status, container, false);
		
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(getActivity(), AlarmClockActivity.class);
                startActivity(i);
			}
		});
		
		mAlarmText = (TextView)root.findViewById(R.id.alarm_time);
		
		mAlarmOnColor = Color.WHITE;
		// The on color is plain white and the off color comes from resources; together with the
		// icon and the typeface they mark the two states.
		mAlarmOffColor = getResources().getColor(R.color.text_on_black);
		
		mClockopia = Typeface.createFromAsset(getResources().getAssets(), "Clockopia.ttf");
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A single loader with id 0; onCreateLoader ignores the id and builds the same loader for
		// any value.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = null;
		
		// A null projection returns all columns, and the Alarm constructor reads them from the
		// current row.
		loader = new CursorLoader(getActivity(), 
				Alarm.CONTENT_URI_EARLIEST,
				null,
				null,
				null,
				null);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is read; an empty cursor means there is no alarm at all.
		if (!cursor.moveToFirst()) {
			// No alarm set...
			mAlarmText.setTextColor(mAlarmOffColor);
			mAlarmText.setTypeface(Typeface.DEFAULT);
			mAlarmText.setText(getString(R.string.no_alarm));
			mAlarmText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm_mute, 0, 0, 0);
		} else {
			long now = System.currentTimeMillis();
			
			// Found alarm.
			Alarm alarm = new Alarm(cursor);
			
			// Only display an alarm that is within the next day.
			if (alarm.getTimestamp() > now && (alarm.getTimestamp() - now) < DateUtils.DAY_IN_MILLIS) {
				mAlarmText.setTextColor(mAlarmOnColor);
				mAlarmText.setTypeface(mClockopia);
				// Each branch sets the color, typeface, text and icon together, so no styling from
				// the previous state is left behind.
				mAlarmText.setText(Alarms.formatTime(getActivity(), alarm).toUpperCase());
				mAlarmText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm, 0, 0, 0);
			} else {
				// None within the next day.
				mAlarmText.setTextColor(mAlarmOffColor);
				mAlarmText.setTypeface(Typeface.DEFAULT);
				mAlarmText.setText(getString(R.string.no_alarm));
				mAlarmText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_audio_alarm_mute, 0, 0, 0);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
