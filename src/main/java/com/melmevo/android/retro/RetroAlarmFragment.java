/*
 * Shows the earliest alarm as a time and an on/off icon in the bedside font, and opens the alarm
 * clock screen when tapped. A cursor loader, started once the activity exists, queries the
 * earliest-alarm URI, and each result replaces the text and the icon. The views are created in
 * onCreateView before the loader is started, so results always find them.
 */
package com.melmevo.android.retro;

import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.alarm.AlarmClockActivity;

public class RetroAlarmFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private TextView mAlarmText;
	private ImageView mAlarmImage;
	private Typeface mBedside;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.retro_fragment_alarm_status, container, false);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), AlarmClockActivity.class);
				startActivity(i);			
			}});
		mAlarmText = (TextView) root.findViewById(R.id.alarm_time);
		
		// Loaded once per view creation and shared by the alarm time and its off-state label.
		mBedside = Typeface.createFromAsset(getResources().getAssets(), "ZeoBedside.ttf");
		
		mAlarmText.setTypeface(mBedside);
		TextView alarmTimeOff = ((TextView) root.findViewById(R.id.alarm_time_off));
		alarmTimeOff.setTypeface(mBedside);
		
		mAlarmImage = (ImageView) root.findViewById(R.id.alarm_image);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with this fragment as callbacks; an existing loader with that id is reused
		// rather than restarted.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new CursorLoader(getActivity(), Alarm.CONTENT_URI_EARLIEST, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {		
		// Only the first row is read; an empty cursor shows blank text and the off icon.
		if (!cursor.moveToFirst()) {
			mAlarmText.setText("");
			mAlarmImage.setImageResource(R.drawable.retro_alarm_off);
		} else {
			long now = System.currentTimeMillis();
			// For an alarm three hours ahead the gap is 10,800,000 ms, under the one-day limit, so
			// it is shown.
			Alarm alarm = new Alarm(cursor);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. Alarms in the past or more than a day away
			// show as no alarm.
			if (alarm.getTimestamp() > now && (alarm.getTimestamp() - now) < (24 * (60*60*1000))) {
				mAlarmText.setText(DateUtils.formatDateTime(getActivity(), alarm.getTimestamp(), 2689));
				mAlarmImage.setImageResource(R.drawable.retro_alarm_on);
			} else {
				mAlarmText.setText("");
				mAlarmImage.setImageResource(R.drawable.retro_alarm_off);
			}			
		}
	}

	/**
	 * Nothing to release; the views keep whatever the last result showed.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
