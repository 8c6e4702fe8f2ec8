/*
 * Shows the most recent sleep record as a hypnogram, or an empty chart with a blinking final bar
 * while a night is being recorded. Two loaders feed it: one for the last sleep record and one for
 * headband connection and algorithm mode. Each result updates the tri-state fields. updateState
 * then combines them and calls updateRecordUI, which draws either the stored hypnogram or the live
 * placeholder.
 */
package com.melmevo.android.retro;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melmevo.android.NightDetailsActivity;
import com.melmevo.android.R;
import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.views.HypnogramView;
import com.melmevo.android.views.PixelLineDrawable;

import java.util.TimeZone;

public class RetroRecordFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_RECORD = 0;
	private static final int LOADER_HEADBAND = 1;
	
	/**
	 * Tri-state flags: each starts unknown until its loader reports, and unknown matches neither
	 * the true nor the false checks in updateState.
	 */
	private static final int TERNARY_FALSE = 0;
	private static final int TERNARY_TRUE = 1;
	private static final int TERNARY_UNKNOWN = -1;
	
    private HypnogramView mHypnogram;
    
    private int mHasRecord = TERNARY_UNKNOWN;
    private int mConnected = TERNARY_UNKNOWN;
    private int mAlgorithmIdle = TERNARY_UNKNOWN;
    /**
     * Alternates the lit and unlit pixel line every 1000 ms, repeating, as the final bar of a
     * night still in progress.
     */
    private AnimationDrawable mBlink = new AnimationDrawable();
    /**
     * Copy of the last record's columns, reused across loads; it is null until a record arrives
     * and again after the record loader returns no rows.
     */
    private ContentValues mRecord = null;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.retro_record, container, false);
		mHypnogram = (HypnogramView) root.findViewById(R.id.hypnogram);
		Drawable hypnogramPixelLine = new PixelLineDrawable(getResources().getDrawable(R.drawable.hypnogram_pixel), 1);
		// Five bar heights as fractions of the chart, each drawn with the same lit pixel line.
		mHypnogram.setBarSpecs(new float[]{0.01f, 1f, 0.75f, 0.5f, 0.25f},
				new Drawable[]{	hypnogramPixelLine, hypnogramPixelLine, hypnogramPixelLine, hypnogramPixelLine, hypnogramPixelLine});
		Drawable hypnogramBackgroundPixelLine = new PixelLineDrawable(getResources().getDrawable(R.drawable.hypnogram_pixel_off), 1);
		mHypnogram.setBarBackground(hypnogramBackgroundPixelLine);
		mHypnogram.setEpochLength(ZeoContract.SleepRecord.DISPLAY_EPOCH_LENGTH);
		mHypnogram.setTypeface(Typeface.createFromAsset(inflater.getContext().getAssets(), "ZeoBedside.ttf"));
		// Converts 5 dp to pixels; at density 2.0 that is 10 px.
		mHypnogram.setAxisTopPadding((int) (5 * getResources().getDisplayMetrics().density));
		mHypnogram.setAxisColor(getResources().getColor(R.color.retro_lit));
		mHypnogram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until a loaded record has a sleep event id.
				if (mRecord == null || mRecord.get("sleep_event_id") == null)
					return;
				Intent intent = new Intent(getActivity(), NightDetailsActivity.class);
				intent.putExtra("sleep_record_id", mRecord.getAsLong("_id"));
				intent.putExtra("sync_reminder", true);
				startActivity(intent);			
			}
		});
		mBlink.addFrame(hypnogramPixelLine, 1000);
		mBlink.addFrame(hypnogramBackgroundPixelLine, 1000);
		mBlink.setOneShot(false);
		
		View labels = root.findViewById(R.id.labels);
		// Extends the labels' bottom padding by the axis height so the labels sit above the axis.
		labels.setPadding(labels.getPaddingLeft(), labels.getPaddingTop(), labels.getPaddingRight(), labels.getPaddingBottom() + mHypnogram.getAxisHeight());
		return root;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(LOADER_RECORD, null, this);
		getLoaderManager().initLoader(LOADER_HEADBAND, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    	CursorLoader ret = null;
    	if (loaderId == LOADER_RECORD) {
			String cols[] = new String[] {
	    			"_id",
	    			"zq_score",
	    			"start_of_night", 
	    			"display_hypnogram",
	    			"sleep_event_id",
	    			"end_reason",
	    			"timezone"
	    	};
	    	// Asks only for the columns onLoadFinished copies, from the last-record path.
	    	ret = new CursorLoader(getActivity(), Uri.withAppendedPath(ZeoContract.SleepRecord.CONTENT_URI, "last"), cols, null, null, null);
	    } else if (loaderId == LOADER_HEADBAND) {
	    	String sel[] = new String[] {
	    		"algorithm_mode",
	    		"connected"
	    	};
	    	ret = new CursorLoader(getActivity(), ZeoContract.Headband.CONTENT_URI, sel, null, null, null);
	    }
    	return ret;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	EnhancedCursor cur = new EnhancedCursor(cursor);
    	if (loader.getId() == LOADER_RECORD) {
    		// Copies the row into mRecord and draws the placeholder at once; updateState below
    		// then sets the final display.
    		if (cur.moveToFirst()) {
    			mHasRecord = TERNARY_TRUE;
    			if (mRecord == null) {
    				mRecord = new ContentValues();
    			}
    			DatabaseUtils.cursorLongToContentValues(cur, "_id", mRecord);
    			DatabaseUtils.cursorLongToContentValues(cur, "start_of_night", mRecord);
    			DatabaseUtils.cursorIntToContentValues(cur, "zq_score", mRecord);
    			DatabaseUtils.cursorIntToContentValues(cur, "end_reason", mRecord);
    			DatabaseUtils.cursorLongToContentValues(cur, "sleep_event_id", mRecord);
    			DatabaseUtils.cursorStringToContentValues(cur, "timezone", mRecord);
    			mRecord.put("display_hypnogram", cur.getBlob("display_hypnogram"));
    			updateRecordUI(true);
    		} else {
    			mHasRecord = TERNARY_FALSE;
    			mRecord = null;
    		}
    	} else if (loader.getId() == LOADER_HEADBAND) {
    		// An empty headband cursor leaves both flags as they were.
    		if (cur.moveToFirst()) {
    			mConnected = cur.getBoolean("connected") ? TERNARY_TRUE : TERNARY_FALSE;
    			int algorithmMode = cur.getInt("algorithm_mode");
    			// The active and tentatively active modes count as active; any other value counts
    			// as idle.
    			mAlgorithmIdle = (algorithmMode == ZeoContract.Headband.ALGO_MODE_ACTIVE ||
        				algorithmMode == ZeoContract.Headband.ALGO_MODE_TENTATIVE_ACTIVE) ? TERNARY_FALSE : TERNARY_TRUE;
    		}
    	}
    	// Runs after either loader, so the display reflects the latest state from both.
    	updateState();
    }
    
    @Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

    /**
     * With a record, the placeholder is shown only when that record has ended while the headband
     * is connected and its algorithm active. For example, end reason not active, connected true
     * and idle false give the placeholder, while an unknown connection shows the stored record.
     */
    private void updateState() {
	 	if (mHasRecord == TERNARY_TRUE) {
	  		int endReason = mRecord.getAsInteger("end_reason");
	  		updateRecordUI(endReason != ZeoContract.SleepRecord.END_REASON_ACTIVE && mConnected == TERNARY_TRUE && mAlgorithmIdle == TERNARY_FALSE);
	    } else {
	    	//No records; don't show unless actively recording
	    	if (mConnected == TERNARY_TRUE && mAlgorithmIdle == TERNARY_FALSE) {
		    	updateRecordUI(true);
	    	} else {
		    	// Neither a record nor a live night, so the chart is hidden but keeps its layout
		    	// space.
		    	mHypnogram.setVisibility(View.INVISIBLE);
	    	}
	    }
    }
    
	/**
	 * fakeIt true draws an empty chart starting now in the device time zone, with the blinking
	 * final bar; false draws the stored record with its own start time and time zone.
	 */
	private void updateRecordUI(boolean fakeIt) {
		mHypnogram.setVisibility(View.VISIBLE);
		if (fakeIt) {
			mHypnogram.setData(new byte[0]);
			mHypnogram.setStartTime(System.currentTimeMillis(), TimeZone.getDefault().getID());
			mHypnogram.setFinalBarDrawable(mBlink);			
		} else {
			byte[] data = mRecord.getAsByteArray("display_hypnogram");
			// A trailing zero byte is dropped only when there is more than one byte: {3, 2, 0}
			// becomes {3, 2}, while {0} stays as is.
			if (data.length > 1 && data[data.length - 1] == 0) {
				byte[] truncated = new byte[data.length - 1];
				System.arraycopy(data, 0, truncated, 0, data.length - 1);
				mHypnogram.setData(truncated);
			} else {
				mHypnogram.setData(data);				
			}
			long startTime = mRecord.getAsLong("start_of_night");
			mHypnogram.setStartTime(startTime, mRecord.getAsString("timezone"));
			
			int endReason = mRecord.getAsInteger("end_reason");
			// The final bar blinks only while the record's end reason says it is still active.
			if (endReason == ZeoContract.SleepRecord.END_REASON_ACTIVE) {
				mHypnogram.setFinalBarDrawable(mBlink);
			} else {
				mHypnogram.setFinalBarDrawable(null);
			}
		}
	}
}
