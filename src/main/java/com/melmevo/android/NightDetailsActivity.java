package com.melmevo.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItem;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.fragments.NightDetailFragment;
import com.melmevo.android.fragments.SyncReminderFragment;
import com.melmevo.android.views.FragmentCursorPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.TimeZone;

/**
 * Night Details Activity.
 * This activity shows details about a particular night.
 */
public class NightDetailsActivity extends FragmentActivity  implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Initial sleep record data to start the details page with.
     */
    public static final String EXTRA_SLEEP_RECORD_ID = "sleep_record_id";
    /** Extra specifiying to display sync reminder. */
    public static final String EXTRA_SHOW_SYNC_REMINDER = "sync_reminder";

    // Adapter is responsible for our pager
    NightPagerAdapter mAdapter;
    // ViewPager is the space for which the details are displayed for a night
    ViewPager mViewPager;

    // Flip to this id after initializing
    private int mFlipToId = -1;
    // Sync reminders
    private SyncReminderFragment mSyncReminder;
    
    // Google analytics
    private GoogleAnalyticsTracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_details);

        // Create pager; touches on the hypnogram are left to the hypnogram
        mViewPager = new ViewPager(this) {
        	@Override
        	public boolean onInterceptTouchEvent(MotionEvent ev) {
        		// The hypnogram's location is in window coordinates but ev.getY() is relative to
        		// the pager, so the pager's window top is added before comparing. For example,
        		// with the pager top at 100, a touch at y=50 becomes 150, which falls inside a
        		// hypnogram spanning 120..320. Only the vertical band is checked, across the full
        		// width.
        		View hypnogram = findViewById(R.id.hypnogram_scroll);
        		if (hypnogram != null) {
	        		int[] location = new int[2];
	        		hypnogram.getLocationInWindow(location);
	        		int top = location[1];
	        		int bottom = location[1] + hypnogram.getHeight();
	        		mViewPager.getLocationInWindow(location);
	        		int y = (int) (ev.getY() + location[1]);
	        		if (bottom >= y && y >= top) {
	        			// Not intercepting leaves the drag to the hypnogram, so it scrolls instead
	        			// of the pager turning pages.
	        			return false;
	        		}
        		}
        		return super.onInterceptTouchEvent(ev);
        	}
        };
        // A view built in code has no id. This fixed id lets the pager's state be saved and
        // restored with the layout.
        mViewPager.setId(R.id.pager);
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        root.addView(mViewPager);
        
        // Setup night details fragment pager
        mAdapter = new NightPagerAdapter(null, getSupportFragmentManager());

        // Place view pager on night for which user clicked for details
        if (savedInstanceState == null) {
            // Read only on first creation, so a recreated activity keeps its page instead of
            // jumping back to the night from the intent. The long extra is narrowed to int, and -1
            // means there is nothing to flip to.
            mFlipToId = (int) getIntent().getLongExtra(EXTRA_SLEEP_RECORD_ID, -1);
        }
        // Loader 0 delivers the nights to onLoadFinished and onLoaderReset.
        getSupportLoaderManager().initLoader(0, null, this);
        
        // Check if sync reminder needs to be displayed.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_SYNC_REMINDER, false)) {
        	// Reuse the existing fragment if there is one.
        	mSyncReminder = (SyncReminderFragment) getSupportFragmentManager().findFragmentByTag("sync");
        	// After recreation the fragment manager restores the reminder under tag "sync".
        	// Reusing it and checking isAdded() keeps a second copy from being added.
        	if (mSyncReminder == null) {
        		mSyncReminder = new SyncReminderFragment();
        	}
        	if (!mSyncReminder.isAdded()) {
	        	// Attach sync reminder fragment.
	        	getSupportFragmentManager().beginTransaction().add(R.id.sync, mSyncReminder, "sync").commit();
        	}
        }
        
        // Initialize Google Analytics
	    mTracker = GoogleAnalyticsTracker.getInstance();
	    // This session is stopped in onDestroy.
	    mTracker.startNewSession(getString(R.string.analytics_ua), getResources().getInteger(R.integer.dispatch_rate), this);
	    mTracker.setSampleRate(getResources().getInteger(R.integer.sample_rate));
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mTracker.stopSession();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
	        // CLEAR_TOP returns to an existing HomeActivity and removes the activities above it,
	        // rather than stacking a new one.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * NightPagerAdpater pages through each of the nights.
     */
    private class NightPagerAdapter extends FragmentCursorPagerAdapter implements TitleProvider {
        /**
         * Titles are keyed by cursor position, so they are only valid for the current cursor.
         */
        private SparseArray<String> titleCache = new SparseArray<String>();
        
        public NightPagerAdapter(Cursor cursor, FragmentManager fm) {
            super(cursor, fm);
        }

        @Override
        protected Fragment getFragment(Cursor item, Fragment convertFragment) {
            // Put ID into night details fragment arguments
        	Bundle arguments = new Bundle();
        	arguments.putParcelable("sleep_record_uri", 
        			ZeoContract.SleepRecord.buildUri(item.getInt(item.getColumnIndex("_id"))));
        	Fragment fragment;
    		// Reuse the old fragment.
        	if (convertFragment == null) {
        		fragment = new NightDetailFragment();
        		fragment.setArguments(arguments);
        	}
        	else {
        		fragment = convertFragment;
        		((NightDetailFragment) fragment).resetArguments(arguments);
        	}
        	return fragment;
        }
        
        @Override
        public void notifyDataSetChanged() {
        	// Cleared before the pager re-queries titles, so positions from the old cursor are
        	// never reused.
        	titleCache.clear();
    		super.notifyDataSetChanged();
        }

        @Override
        public String getTitle(int position) {
        	if (titleCache.get(position) == null) {
	        	// This moves the shared cursor, so no caller can rely on the cursor position
	        	// staying put across getTitle.
	        	mCursor.moveToPosition(position);
	        	long startOfNight = mCursor.getLong(mCursor.getColumnIndex("start_of_night"));
	    		// The offset is taken at startOfNight itself, so daylight saving at that instant
	    		// applies. An unknown zone id gives GMT, which means an offset of 0.
	    		long timeZoneOffset = TimeZone.getTimeZone(mCursor.getString(mCursor.getColumnIndex("timezone"))).getOffset(startOfNight);
	    		// Shift back six hours so the title shows the date the night began
	    		String dateString = DateUtils.formatDateTime(NightDetailsActivity.this, 
	    				startOfNight - 21600000L + timeZoneOffset, 
	    				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_ALL);
	    		titleCache.put(position, dateString);
        	}
        	return titleCache.get(position);
        }
    }
    
    // Loader supplies the nights used for paging
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// These columns must cover every column read elsewhere: _id in getFragment, and
		// start_of_night and timezone in getTitle.
		String[] projection = new String[] {
				"_id",
				"start_of_night",
				"timezone",
		};
		// The ascending order puts earlier nights on lower pages.
		return new CursorLoader(this, ZeoContract.SleepRecord.CONTENT_URI, 
						   projection,
						   "zq_score > 0 OR end_reason == 1", 
						   null, 
						   "start_of_night ASC");
			
	}

	// Content loader has changed.
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		// Update the pager from the front of the message queue
		new Handler().postAtFrontOfQueue(new Runnable() {

			// Posted because fragment transactions cannot be committed inside onLoadFinished, and
			// swapping the cursor or setting the adapter adds fragments; at the front, so nothing
			// reads the old cursor, which the loader closes on return, before it is swapped out.
			@Override
			public void run() {
				if (mFlipToId != -1) {
					// The cursor is swapped before setAdapter, so the pager sees the real count on
					// first attach.
					mAdapter.swapCursor(data);
					// The adapter and indicator are wired only once, on the first load. Later
					// loads just swap the cursor.
					if (mViewPager.getAdapter() == null) {
						mViewPager.setAdapter(mAdapter);
						TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
						indicator.setViewPager(mViewPager);
					}
					mViewPager.setCurrentItem(mAdapter.getPosition(mFlipToId));
					// Cleared so that later reloads from data changes do not jump back to this
					// night.
					mFlipToId = -1;
				}
				else {
					// No record to flip to, just refresh the data
					mAdapter.swapCursor(data);
					if (mViewPager.getAdapter() == null) {
						mViewPager.setAdapter(mAdapter);
						TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
						indicator.setViewPager(mViewPager);
					}
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Also posted, so it runs in order after any pending onLoadFinished update.
		mViewPager.post(new Runnable() {
			
			@Override
			public void run() {
				// Release the cursor.
				mAdapter.swapCursor(null);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Counted on every resume, not only on creation.
		mTracker.trackPageView("/NightDetails");
	}
}
