/*
 * Counts the sleep records that have a headband id and a positive zq_score and whose uploaded_on
 * is earlier than updated_on. Once per fragment instance, including across recreation, it then
 * shows a popup at the bottom of the screen that can open MelmeVoConnectActivity and closes after
 * five seconds. onActivityCreated builds the loader and popup only if the reminder has not been
 * shown. onLoadFinished fills in the message and posts the show runnable to the activity's root
 * view, and that runnable posts the dismiss runnable to the popup contents. onPause cancels both
 * and closes the popup, while onDestroy releases the views and clears the flag.
 */
package com.melmevo.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.api.MelmeVoConnectActivity;
import com.melmevo.android.data.ZeoContract;

/**
 * Fragment that reminds the user, in a popup, of sleep records that have changed since they
 * were last uploaded. The fragment's own view is empty.
 * 
 *
 */
public class SyncReminderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG = SyncReminderFragment.class.getSimpleName(); 
	/**
	 * Bundle key under which mShown is saved and restored.
	 */
	private static final String SHOWN = "shown";
	
	private TextView mMessage;
	private View mContents;
	private View mParent;
	private PopupWindow mPopup;
	private boolean mShown;
	
	private static final int TIMEOUT_MILLIS = 5000;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Once the reminder has been shown, neither the loader nor the popup is created, so
		// mMessage stays null and onLoadFinished returns at once.
		if(mShown || (savedInstanceState != null && savedInstanceState.getBoolean(SHOWN)))
		{
			mShown = true;
			return;
		}
		
    	LoaderManager manager = getLoaderManager();
    	manager.initLoader(0, null, this);    	
    	
		// The activity's root view is both the popup's anchor and the queue that the show runnable
		// is posted to.
		mParent = getActivity().findViewById(android.R.id.content).getRootView();
		
		mContents = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.fragment_sync_reminder, null, false);
		
		mContents.findViewById(R.id.button_reminder_connect).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), MelmeVoConnectActivity.class);
				startActivity(i);
			}
		});
		
		mMessage = (TextView)mContents.findViewById(R.id.title);
		
		mPopup = new PopupWindow(mContents,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setAnimationStyle(R.style.SyncPopup);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new View(getActivity());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mParent != null) {
			mParent.removeCallbacks(mShowRunnable);
		}
		if (mContents != null) {
			mContents.removeCallbacks(mDismissRunnable);
		}
		if (mPopup != null) {
        	// An animation style of 0 means no animation, so the popup closes at once instead of
        	// playing its exit animation.
        	mPopup.setAnimationStyle(0);
        	mPopup.dismiss();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mPopup != null) {
        	mPopup.setAnimationStyle(0);
        	mPopup.dismiss();
        	mPopup = null;
        	mParent = null;
        	mContents = null;
        	mMessage = null;
        }

		// onSaveInstanceState runs before onDestroy, so a shown reminder is already stored in the
		// saved bundle before this clears the flag.
		mShown = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWN, mShown);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {		
		CursorLoader loader;
		// COUNT(*) gives a single row whose column 0 holds the number of matching records.
		String[] projection = {"COUNT(*)"};
		
        loader = new CursorLoader(
                getActivity(),
                ZeoContract.SleepRecord.CONTENT_URI,		// URI of the table (same as inserts, updates, deletes)
                projection,  		// Which columns to return
                "uploaded_on < updated_on AND headband_id IS NOT NULL AND zq_score > 0",	// Records changed since upload
                null,      			// Where clause values
                null       			// No need to set a sort order
		);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Returns when there is no row, or when the popup was never built because the reminder had
		// already been shown.
		if (cursor == null || ! cursor.moveToFirst() || mMessage == null) {
			return;
		}
		
		int quantity = cursor.getInt(0);
		
		// The count both selects the plural form and fills the format argument; with 3 records,
		// the plural text for 3 is used with 3 inserted.
		mMessage.setText(getResources().getQuantityString(R.plurals.sync_reminder_message, 
				quantity, quantity));
		
		// Show the reminder once, only when there are records to sync, reminders are enabled
		// and no account email is stored.
		
		if (mShown || quantity <= 0) {
			return;
		}
		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(
    			getActivity().getApplicationContext());
		
		if (prefManager.getBoolean("sync_reminders", true) &&
				prefManager.getString("email", null) == null) {
			mParent.post(mShowRunnable);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	/** The dismiss runnable. */
    private Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPopup != null) {
				mPopup.dismiss();
			}
		}    	
    };
    
    /** The show runnable. */
    private Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPopup != null) {
				mPopup.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
				// mShown becomes true only when the popup actually appears; if onPause cancels the
				// show first, it stays false.
				mShown = true;
				// Five seconds after the popup appears, the dismiss runnable closes it unless
				// onPause has already removed that runnable.
				mContents.postDelayed(mDismissRunnable, TIMEOUT_MILLIS);
			}
		}    	
    };
}
