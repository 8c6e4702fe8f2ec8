/*
 * Shows a clock in a screen-saver view that jumps to a random spot inside the fragment's root
 * about once a minute. It also shows the earliest alarm when it falls within the next day, and the
 * zq_score of the last sleep record when that record's end reason is active. Two cursor loaders
 * feed onLoadFinished, which switches the alarm indicator and the score layout on or off. The move
 * chain starts in onStart, is posted again in onResume and is cancelled in onPause; each move
 * clears any pending move before scheduling the next, so only one is queued on mHandler. A tap
 * anywhere calls disableScreensaver on the hosting HomeActivity.
 */
package com.melmevo.android.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.melmevo.android.HomeActivity;
import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.alarm.Alarm;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.views.AlarmStatusView;
import com.melmevo.android.views.DigitalClock;

import java.util.Random;

/**
 * Fragment representing the contents of the screen saver area.
 * 
 */
public class ScreensaverFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = ScreensaverFragment.class.getSimpleName();

	/** Delay between screen saver moves, in milliseconds. */
	private static final long SCREEN_SAVER_MOVE_DELAY = 60000;

	/** The screen saver movement handler. */
	private Handler mHandler;

	/** The alarm status indicator. */
	private AlarmStatusView mAlarmStatus;

	/** The zq score layout. */
	private View mZqScoreLayout;

	/** The zq score displayer. */
	private TextView mZqScore;

	/** Random number generator. */
	private Random mRandom;

	/**
	 * Loader ids that onCreateLoader and onLoadFinished branch on; any other id makes
	 * onCreateLoader return a null loader.
	 */
	private static final int LOADER_ALARM = 0;
	private static final int LOADER_RECORD = 1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onStart, onResume and onPause all use mHandler, and the lifecycle runs them after
		// onActivityCreated, so it is set by the time they need it.
		mHandler = new Handler();
		mRandom = new Random();

		getLoaderManager().initLoader(LOADER_ALARM, null, this);
		getLoaderManager().initLoader(LOADER_RECORD, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_screensaver, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Clockopia.ttf");
        DigitalClock clock = (DigitalClock)root.findViewById(R.id.ssDigitalClock);
        clock.setTypeface(font);
        // The first pattern is a 12-hour form with AM/PM and the second a 24-hour form, both with
        // an unpadded hour.
        clock.setFormatStrings("%-l:%M %p", "%-k:%M");
        
        mAlarmStatus = (AlarmStatusView)root.findViewById(R.id.alarm_status);
        mZqScoreLayout = root.findViewById(R.id.zq_score_layout);
        // The score stays hidden until the record loader reports a record whose end reason is
        // active.
        mZqScoreLayout.setVisibility(View.INVISIBLE);
        mZqScore = (TextView)root.findViewById(R.id.zq_score);
        
        root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity)getActivity()).disableScreensaver();
			}
		});
        
        return root;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		
		if(id == LOADER_ALARM)
		{
			loader = new CursorLoader(getActivity(), Alarm.CONTENT_URI_EARLIEST, null, null, null, null);
		}
		else if(id == LOADER_RECORD)
		{
			// The order of these columns fixes the indexes read in onLoadFinished: 0 is end_reason
			// and 1 is zq_score.
			String[] projection = new String[] {
			    "end_reason", 
				"zq_score"
			};
			Uri uri = Uri.withAppendedPath(ZeoContract.SleepRecord.CONTENT_URI, "last");
			
			loader = new CursorLoader(getActivity(), uri, projection, null, null, null);			
		}
		else
		{
			Log.w(TAG, "Unknown loader ID passed to create loader.");
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if(loader.getId() == LOADER_ALARM)
		{
			// An empty cursor means there is no earliest alarm, so the indicator is switched off.
			if(!data.moveToFirst())
			{
				mAlarmStatus.toggle(false);
			}
			else
			{
				long now = System.currentTimeMillis();
				Alarm alarm = new Alarm(data);
				// Only alarms strictly in the future and less than 86,400,000 ms (24 hours) away
				// are shown; an alarm 23 hours ahead is shown, while one 25 hours ahead or one
				// already past switches the indicator off.
				if(alarm.getTimestamp() > now && (alarm.getTimestamp() - now) < (24 * 60 * 60 * 1000))
				{
					mAlarmStatus.setTime(alarm);
				}
				else
				{
					mAlarmStatus.toggle(false);
				}
			}
		}
		else if(loader.getId() == LOADER_RECORD)
		{
			if(data.moveToFirst())
			{
				int endReason = data.getInt(0);
				int zqScore = data.getInt(1);
				
				if(endReason == ZeoContract.SleepRecord.END_REASON_ACTIVE)
				{
					mZqScoreLayout.setVisibility(View.VISIBLE);
					mZqScore.setText(Integer.toString(zqScore));
				}
				else
				{
					mZqScoreLayout.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// With no record, the score layout keeps whatever visibility it already had.
				Log.w(TAG, "Failure to load cursor data.");
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mMoveScreenSaver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting at once moves the view as soon as the fragment resumes, and moveScreenSaverTo
		// then sets up the next one-minute move.
		mHandler.post(mMoveScreenSaver);
	}

	@Override
	public void onStart() {
		super.onStart();
		//Initial layout at a random position on the screen
		moveScreenSaverTo(-1, -1);

	}
	/**
	 * Move the screen saver to the given location.
	 *
	 * @param x the x
	 * @param y the y
	 */
	private void moveScreenSaverTo(int x, int y) {
		View root = getView();
		if(root == null)
		{
			Log.w(TAG, "Failure to recover view of fragment.");
			return;
		}
		View saverView = root.findViewById(R.id.saver_view);

		if (saverView == null) {
			Log.w(TAG, "Failure to recover screen saver from layout.");
			return;
		}
		// Negative coordinates ask for a random spot from zero up to the root size minus the saver
		// size, which keeps the view inside the root. Before the first layout pass both sizes are
		// zero, so the position comes out as 0,0.
		if ((x < 0) || (y < 0)) {
			//set layout of the screen saver to be random
			int myWidth = saverView.getMeasuredWidth();
			int myHeight = saverView.getMeasuredHeight();
			x = (int) (mRandom.nextFloat() * (root.getWidth() - myWidth));
			y = (int) (mRandom.nextFloat() * (root.getHeight() - myHeight));
		}
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x, y);
		saverView.setLayoutParams(lp);

		// Removing first keeps a single pending move even when onStart, onResume and the runnable
		// each call this in turn. The extra term waits until the next whole second: at 250 ms past
		// a second the delay is 60000 + 750 = 60750 ms, and it always falls between 60001 and
		// 61000.
		mHandler.removeCallbacks(mMoveScreenSaver);
		//remove old instances of layout, then set new layout after timeout
		mHandler.postDelayed(mMoveScreenSaver, SCREEN_SAVER_MOVE_DELAY
				+ (1000 - (System.currentTimeMillis() % 1000)));
	}

	/** The Move screen saver runnable. */
	private Runnable mMoveScreenSaver = new Runnable() {
		public void run() {
			moveScreenSaverTo(-1, -1);
		}
	};
}
