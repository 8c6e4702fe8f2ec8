/*
 * Shows one of several panels in a view flipper for the latest sleep record and the current
 * headband. The panels are the record's hypnogram, score and date; a placeholder "right now"
 * hypnogram; a never-docked prompt; a welcome screen; and an incomplete-night or dead-battery
 * notice. Two cursor loaders feed onLoadFinished, which copies the last record into a
 * ContentValues and the first headband row into fields, then calls updateState. updateState picks
 * the flipper child from those fields and from two dismissal flags in the default shared
 * preferences. It calls updateRecordUI to fill the record views, and the dismiss buttons write
 * those flags and run updateState again.
 */
package com.melmevo.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmevo.android.HelpViewerActivity;
import com.melmevo.android.Log;
import com.melmevo.android.NightDetailsActivity;
import com.melmevo.android.R;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.views.BreathingDrawable;
import com.melmevo.android.views.HypnogramView;

import java.util.TimeZone;

public class CurrentRecordFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Dimmable {
	
	/**
	 * Each value is passed straight to setDisplayedChild, so it must equal the index of its child
	 * in the flipper layout.
	 */
	public static final int LAYOUT_NONE = 0;
	public static final int LAYOUT_NEVER_DOCKED = 1;
	public static final int LAYOUT_WELCOME = 2;
	public static final int LAYOUT_RECORD = 3;
	public static final int LAYOUT_INCOMPLETE = 4;
	public static final int LAYOUT_DEAD_BATTERY = 5;

    private static final String TAG = CurrentRecordFragment.class.getSimpleName();

	private static final int LOADER_RECORD = 0;
	private static final int LOADER_HEADBAND = 1;
	
	/**
	 * Given to BreathingDrawable as its duration; that drawable marks the final hypnogram bar
	 * while a record is live or shown as a placeholder.
	 */
	private static final int BREATH_DURATION = 5000;
	
	private TextView mZqScore;
	private TextView mDate;
	private HypnogramView mHypnogram;
	
	private ViewFlipper mViewFlipper;
	
	/**
	 * The headband fields hold values from the first headband row; an empty headband result leaves
	 * all of them, mHasHeadband included, at their previous values.
	 */
	private boolean mHasHeadband;
	private boolean mHasRecord;
	private boolean mHasConnected;
	private boolean mConnected;
	private boolean mOnHead;
	private boolean mDocked;
	private boolean mHasDocked;
	private boolean mHasUsedHeadband;
	/**
	 * Undefined until a headband row is read; only the active and tentatively active modes count as
	 * tracking.
	 */
	private int mAlgorithmMode = ZeoContract.Headband.ALGO_MODE_UNDEFINED;
	/**
	 * Stays 0 until a headband row is read, and it is shown in the dead-battery message.
	 */
	private long mBatteryTimestamp = 0;
	
	private Drawable mBreathingDrawable;
	/**
	 * Holds a copy of the last record's columns so the cursor need not be kept; the same object is
	 * reused across loads and set to null when no record is returned.
	 */
	private ContentValues mRecord = null;
	
	/**
	 * Null until onActivityCreated, so the dismiss handlers do nothing before then.
	 */
	private SharedPreferences mPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_current_record, container, false);
		
		mHypnogram = (HypnogramView)root.findViewById(R.id.hypnogram);
		mHypnogram.setBarSpecs(new float[] { 0.01f, 1.0f, 0.75f, 0.5f, 0.25f }, HypnogramView.getZeoColorsDark(getActivity()));
		// Each bar covers one 5-minute display epoch.
		mHypnogram.setEpochLength(ZeoContract.SleepRecord.DISPLAY_EPOCH_LENGTH);
		
		mHypnogram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// CHECK IF CLICKING IS EVEN POSSIBLE
					if (mRecord == null
							|| mRecord.get("sleep_event_id") == null
							|| mRecord.getAsInteger("end_reason").intValue() == ZeoContract.SleepRecord.END_REASON_ACTIVE) {
						// Clicks are ignored when no record is loaded, when the record has no
						// sleep event id, or when the record is still active; otherwise the
						// details screen receives the record's _id.
						return;
					}
					
					Intent intent = new Intent(getActivity(), NightDetailsActivity.class);
					intent.putExtra("sleep_record_id", mRecord.getAsLong("_id"));
					Log.d(TAG, "extra sleep record id is: " + mRecord.getAsLong("_id"));
					intent.putExtra("sync_reminder", true);
					startActivity(intent);
			}
		});
		
		View labels = root.findViewById(R.id.labels);
		// Adds the hypnogram's axis height to the labels' bottom padding and keeps the other three
		// sides unchanged.
		labels.setPadding(labels.getPaddingLeft(), labels.getPaddingTop(), labels.getPaddingRight(), labels.getPaddingBottom() + mHypnogram.getAxisHeight());
		
		mZqScore = (TextView)root.findViewById(R.id.zq_score);
		mDate = (TextView)root.findViewById(R.id.date);
		
		mViewFlipper = (ViewFlipper)root.findViewById(R.id.record_view_flipper);
		// Hidden until updateState finds a record or a headband.
		mViewFlipper.setVisibility(View.INVISIBLE);
		
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPreferences != null) {
					final SharedPreferences.Editor editor = mPreferences.edit();
					editor.putBoolean("user_dismissed_failure_notification", true);
					// commit writes synchronously, so the updateState call that follows already
					// sees the flag. Both failure panels share this one flag, so dismissing one
					// also suppresses the other kind.
					editor.commit();

					updateState();
				}
			}
		};
		
		root.findViewById(R.id.dismiss_dead_battery).setOnClickListener(dismiss);
		root.findViewById(R.id.dismiss_incomplete).setOnClickListener(dismiss);
		root.findViewById(R.id.dismiss_never_docked).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPreferences != null) {
					final SharedPreferences.Editor editor = mPreferences.edit();
					// Only the never-docked prompt reads this flag.
					editor.putBoolean("user_dismissed_charge", true);
					editor.commit();
					
					updateState();
				}
			}
		});
		
		mBreathingDrawable = new BreathingDrawable(getResources().getDrawable(R.drawable.cursor_bar), BREATH_DURATION);
		
		root.findViewById(R.id.button_getting_started).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), HelpViewerActivity.class);
				// All three help buttons open the same activity; only the action string chooses
				// the page.
				intent.setAction("action.view_user_guide");
				getActivity().startActivity(intent);
			}
		});
		
		root.findViewById(R.id.button_headband_basics).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), HelpViewerActivity.class);
				intent.setAction("action.view_headband_basics");
				getActivity().startActivity(intent);
			}
		});
		
		root.findViewById(R.id.button_whats_your_zq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), HelpViewerActivity.class);
				intent.setAction("action.view_whats_your_zq");
				getActivity().startActivity(intent);
			}
		});
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context appContext = getActivity().getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

		// Both loaders report to the same onLoadFinished, told apart by loader id. Either may
		// finish first, so updateState runs with only one of them loaded.
		getLoaderManager().initLoader(LOADER_RECORD, null, this);
		getLoaderManager().initLoader(LOADER_HEADBAND, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader loader = null;

		if (loaderId == LOADER_RECORD) {
			String[] projection = new String[] { 
					"_id", 
					"start_of_night", 
					"display_hypnogram",
					"sleep_event_id",
					"zq_score",
					"end_reason",
					"timezone" };
			
			// Queries the sleep-record URI with "last" appended; onLoadFinished reads only the
			// first row of the result.
			loader = new CursorLoader(getActivity(), Uri.withAppendedPath(ZeoContract.SleepRecord.CONTENT_URI, "last"), projection, null, null, null);
		} else if (loaderId == LOADER_HEADBAND) {
			String[] projection = new String[] {
					"last_docked_timestamp",
					"last_connected_timestamp",
					"last_onhead_timestamp",
					"algorithm_mode",
					"docked",
					"on_head",
					"connected",
					"last_battery_died_timestamp" };

			// This ordering puts connected headbands first and then the most recently updated, so
			// the single row read is a connected headband whenever one exists.
			loader = new CursorLoader(getActivity(), ZeoContract.Headband.CONTENT_URI, projection, null, null, "connected DESC, updated_on DESC");
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		EnhancedCursor c = new EnhancedCursor(cursor);
		
		if (loader.getId() == LOADER_RECORD) {
			if (c.moveToFirst()) {
                Log.d(TAG, "Load finished and we have a record.");
				mHasRecord = true;

				// Copy details.  We don't want to keep the cursor around
				if (mRecord == null) {
                    Log.d(TAG, "Loading up new content values into mRecord.");
					mRecord = new ContentValues();
				}
				
				// Each column is copied into mRecord under its own name; display_hypnogram is a
				// blob and is put separately below.
				DatabaseUtils.cursorLongToContentValues(c, "_id", mRecord);
				DatabaseUtils.cursorLongToContentValues(c, "start_of_night", mRecord);
				DatabaseUtils.cursorIntToContentValues(c, "zq_score", mRecord);
				DatabaseUtils.cursorIntToContentValues(c, "end_reason", mRecord);
				DatabaseUtils.cursorLongToContentValues(c, "sleep_event_id", mRecord);
				DatabaseUtils.cursorStringToContentValues(c, "timezone", mRecord);
				
				mRecord.put("display_hypnogram", c.getBlob("display_hypnogram"));
				
				// Fills the views with the placeholder first; updateState below may then overwrite
				// them with the record's own data.
				updateRecordUI(true);
			} else {
                Log.d(TAG, "Load finished with no data returned.");
				mHasRecord = false;
				// With no record, updateState looks only at the headband fields.
				mRecord = null;
			}
		} else if (loader.getId() == LOADER_HEADBAND) {
			if (c.moveToFirst()) {
				mHasHeadband = true;
				// Each "has" flag is true when its timestamp is above zero; a zero or missing
				// value reads as never.
				mHasConnected = c.getLong("last_connected_timestamp") > 0;
				mConnected = c.getBoolean("connected");
				mAlgorithmMode = c.getInt("algorithm_mode");
				mDocked = c.getBoolean("docked");
				mHasDocked = c.getLong("last_docked_timestamp") > 0;
				mOnHead = c.getBoolean("on_head");
				mHasUsedHeadband = c.getLong("last_onhead_timestamp") > 0;
				mBatteryTimestamp = c.getLong("last_battery_died_timestamp");
			}
		}
		
		updateState();
	}
	
	/**
	 * Determines if we should be showing statistics for the current record or
	 * hypnogram notifying the user the headband is active or they should
	 * dock their headband.
	 */
	private void updateState() {
		// With neither a record nor a headband, the whole flipper is hidden.
		if (mHasRecord || mHasHeadband) {
			// Starts at the current child, so a record end reason that matches no case below keeps
			// the panel already shown.
			int newChild = mViewFlipper.getDisplayedChild();
			
			if (mHasRecord) {
				// mRecord is non-null here, because onLoadFinished sets mHasRecord to true only
				// together with a filled mRecord.
				int endReason = mRecord.getAsInteger("end_reason");
				
				// The branches are tried in order: no headband, active record, tracking headband,
				// never docked, then the end reason; the first one that matches decides the panel.
				if (!mHasHeadband) {
                    Log.d(TAG, "Displaying record as user has no headband");
					// If we have a record but no headband, then display the record...
					newChild = LAYOUT_RECORD;
					updateRecordUI(false);
				} else if (endReason == ZeoContract.SleepRecord.END_REASON_ACTIVE) {
					// The record is currently in progress.  Show that we are recording
					// data currently.
					Log.d(TAG, "Now displaying record as the record is currently considered active.");
					newChild = LAYOUT_RECORD;
					updateRecordUI(false);
				} else if (mHasConnected && mConnected && !mDocked && (mAlgorithmMode == ZeoContract.Headband.ALGO_MODE_ACTIVE || mAlgorithmMode == ZeoContract.Headband.ALGO_MODE_TENTATIVE_ACTIVE)) {
					// If the algorithm mode is current sleep tracking, then we should
					// display the hypnogram saying that we are recording data currently.
					Log.d(TAG, "Now displaying the record as algo mode is active.");
					newChild = LAYOUT_RECORD;
					// A tracking headband with a finished record shows the placeholder instead of
					// that record.
					updateRecordUI(true);
				} else if (mConnected && !mDocked && !mHasDocked && !mHasUsedHeadband && mPreferences != null &&
						!mPreferences.getBoolean("user_dismissed_charge", false)) {
					// The headband is active but no data has been entered for it yet and the 
					// user still has record but never docked.
					Log.d(TAG, "Now displaying the child never docked.");
					// Unlike the no-record branch, here a null preference store prevents the
					// never-docked prompt.
					newChild = LAYOUT_NEVER_DOCKED;
				} else {
					// The record is over, but what is the reason?
					switch (endReason) {
					// For example, a record that ended as disconnected while the failure flag is
					// unset gives LAYOUT_INCOMPLETE (4); with the flag set it shows the record.
					case ZeoContract.SleepRecord.END_REASON_COMPLETE:
						// Oh yes, a real record by gosh.
						Log.d(TAG, "Displaying record because the end reason was complete.");
						updateRecordUI(false);
						newChild = LAYOUT_RECORD;
						break;
					case ZeoContract.SleepRecord.END_REASON_BATTERY_DEAD:
						// Dead battery, show dead battery failure or record...
						if (mPreferences != null && mPreferences.getBoolean("user_dismissed_failure_notification", false)) {
                            Log.d(TAG, "User dismissed battery failure warning so display record.");
							updateRecordUI(false);
							newChild = LAYOUT_RECORD;
						} else {
							// The message embeds the battery-died time from the headband row,
							// formatted as a time of day.
							Log.d(TAG, "Displaying dead battery due to end reason battery dead  and user has not dismissed the failure.");
							// Display incomplete with battery dead message.
							newChild = LAYOUT_DEAD_BATTERY;
							
							// Setup the message and display.
							((TextView)mViewFlipper.findViewById(R.id.battery_drained)).setText(getString(R.string.battery_drained_text, DateUtils.formatDateTime(getActivity(), mBatteryTimestamp, DateUtils.FORMAT_SHOW_TIME)));
						}
						break;
					case ZeoContract.SleepRecord.END_REASON_DISCONNECTED:
					case ZeoContract.SleepRecord.END_REASON_SERVICE_KILLED:
						// THESE ERRORS COUNT AS A FAILED NIGHT...
						if (mPreferences != null && mPreferences.getBoolean("user_dismissed_failure_notification", false)) {
                            Log.d(TAG, "Display record because user dismissed the failure.");
							updateRecordUI(false);
							newChild = LAYOUT_RECORD;
						} else {
                            Log.d(TAG, "Going to display layout incomplete.");
							// Display the incomplete night layout.
							newChild = LAYOUT_INCOMPLETE;
						}
						break;
					}
				}
			} else {
				// Without a record, the never-docked prompt also requires the headband to be off
				// the head, and a null preference store counts as not dismissed.
				if (!mDocked && !mHasDocked && !mHasUsedHeadband && mConnected && !mOnHead &&
					(mPreferences == null || !mPreferences.getBoolean("user_dismissed_charge", false))) {
                    Log.d(TAG, "Showing never docked.");
					// Display never docked with no record.
					newChild = LAYOUT_NEVER_DOCKED;
				} else if (mConnected && (mAlgorithmMode == ZeoContract.Headband.ALGO_MODE_ACTIVE || mAlgorithmMode == ZeoContract.Headband.ALGO_MODE_TENTATIVE_ACTIVE)) {
                    // Without a record, a connected headband in active or tentatively active mode
                    // shows the placeholder; docking is not checked here.
                    Log.d(TAG, "Displaying record because connected with algo mode active.");
					// Display the record without any history.
					newChild = LAYOUT_RECORD;
					updateRecordUI(true);
				} else {
                    Log.d(TAG, "Showing layout welcome..");
					// Display the welcome screen.
					newChild = LAYOUT_WELCOME;
				}
			}
			
			// The child is switched only when the index changes.
			if (newChild != mViewFlipper.getDisplayedChild()) {
                Log.d(TAG, "Changing flipper to new child.");
				mViewFlipper.setDisplayedChild(newChild);
			}
			
			mViewFlipper.setVisibility(View.VISIBLE);
		} else {
            Log.d(TAG, "Set current record flipper to invisible due to no record and no headband.");
			mViewFlipper.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Mis-named...will update the values if record is available or used the fake it record.
	 */
	private void updateRecordUI(boolean fakeIt) {
		Log.d(TAG, "Updating record UI with fakeIt set to: " + fakeIt);
		// The placeholder shows an empty hypnogram starting now in the device's zone, a score of 0
		// and a breathing final bar.
		if (fakeIt) {
			mHypnogram.setData(new byte[0]);
			mZqScore.setText("0");
			mDate.setText(R.string.right_now);
			mHypnogram.setStartTime(System.currentTimeMillis(), TimeZone.getDefault().getID());
			mHypnogram.setFinalBarDrawable(mBreathingDrawable);
		} else {
			// Called with fakeIt false only from the mHasRecord branch of updateState, so mRecord
			// is set at this point.
			byte[] hypnogramData = mRecord.getAsByteArray("display_hypnogram");
			
			// A single trailing zero byte is dropped: [3, 2, 0] becomes [3, 2], while the one-byte
			// array [0] is kept as it is.
			if (hypnogramData.length > 1 && hypnogramData[hypnogramData.length - 1] == 0) {
				byte[] hypnogramDataTruncated = new byte[hypnogramData.length - 1];
				System.arraycopy(hypnogramData, 0, hypnogramDataTruncated, 0, hypnogramData.length - 1);
				mHypnogram.setData(hypnogramDataTruncated);
			} else {
				mHypnogram.setData(hypnogramData);
			}
			mZqScore.setText(Integer.toString(mRecord.getAsInteger("zq_score")));
			
			long startTime = mRecord.getAsLong("start_of_night");
			// TimeZone.getTimeZone returns GMT for an unrecognised id, which gives an offset of 0.
			long offset = TimeZone.getTimeZone(mRecord.getAsString("timezone")).getOffset(startTime);
			mHypnogram.setStartTime(startTime, mRecord.getAsString("timezone"));
			
			if (mRecord.getAsInteger("end_reason").intValue() == ZeoContract.SleepRecord.END_REASON_ACTIVE) {
				mDate.setText(R.string.right_now);
				mHypnogram.setFinalBarDrawable(mBreathingDrawable);
			} else {
				// The start is shifted back by 21,600,000 ms (six hours) and forward by the zone's
				// offset, then formatted as UTC. This prints the local date of the instant six
				// hours before the start: a night starting at 01:00 local gets the previous day's
				// date, while one starting at 22:00 keeps its own.
				String dateText = DateUtils.formatDateTime(getActivity(), startTime - 21600000L + offset, DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_UTC|DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_ABBREV_MONTH);
				// Clears the breathing bar that a placeholder or active display may have set.
				mHypnogram.setFinalBarDrawable(null);
				mDate.setText(dateText);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void setDim(boolean dim) {
		// Dimming removes the hypnogram's bar background; undimming reloads it from resources on
		// each call.
		if (dim) {
			mHypnogram.setBarBackground(null);
		} else {
			mHypnogram.setBarBackground(getResources().getDrawable(R.drawable.hypnogram_background_bar));
		}
	}
}
