/*
 * Turns the stored headband rows and the device's Bluetooth state into one of nine status codes
 * and passes that code to a subclass through updateUI. A cursor loader supplies the headband rows
 * newest first. A broadcast receiver, registered only between onResume and onPause, follows
 * Bluetooth state changes. Both paths end in getHeadbandStatus, which checks Bluetooth first and
 * the headband flags second. The flags of the chosen row are kept in fields, so a later Bluetooth
 * broadcast can recompute the status without reloading.
 */
package com.melmevo.android.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melmevo.android.data.EnhancedCursor;
import com.melmevo.android.data.ZeoContract;

/**
 * Base fragment for dealing with the various statuses of the headband from the database.
 */
public abstract class AbstractHeadbandStatusFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * These codes are passed to updateUI, and onLoadFinished compares them numerically, so the
	 * order of the values matters there.
	 */
	protected final static int BLUETOOTH_UNAVAILABLE = 0;
	protected final static int BLUETOOTH_OFF = 1;
	protected final static int BLUETOOTH_LOADING = 2;
	protected final static int HEADBAND_DISCONNECTED = 3;
	protected final static int HEADBAND_NEVER_DOCKED = 4;
	protected final static int HEADBAND_CHARGING = 5;
	protected final static int HEADBAND_OFF_HEAD = 6;
	protected final static int HEADBAND_TRACKING = 7;
	protected final static int HEADBAND_NOT_PAIRED = 8;
	
	private static final String[] HEADBAND_PROJECTION = new String[] {
		"bonded",
		"connected",
		"on_head",
		"docked",
		"last_docked_timestamp",
	};
	
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Starts as off and is overwritten from the adapter on each load and from each state-change
	 * broadcast.
	 */
	private int mBluetoothState = BluetoothAdapter.STATE_OFF;
	private boolean mConnected = false;
	/**
	 * Until a row replaces them, these defaults describe a paired, docked headband that is not
	 * connected, which getHeadbandStatus maps to HEADBAND_DISCONNECTED while Bluetooth is on.
	 */
	private boolean mBonded = true;
	private boolean mDocked = true;
	private boolean mOnHead = false;
	private boolean mHasDocked = false;
	
	/**
	 * Last status handed to updateUI; it starts at 0, which equals BLUETOOTH_UNAVAILABLE.
	 */
	private int mStatus;
	
	/**
	 * Identifies this fragment's headband loader in onCreateLoader; any other id gets a null
	 * loader.
	 */
	private static final int HEADBAND_LOADER_ID = 8537012;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Null on a device without Bluetooth, which getHeadbandStatus reports as
		// BLUETOOTH_UNAVAILABLE whatever the rows say.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		getLoaderManager().initLoader(HEADBAND_LOADER_ID, null, this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume; unregistering a receiver that was never
		// registered throws, so the two calls must stay paired.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register bluetooth broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(mBroadcastReceiver, filter);
		
		// Restarting rather than reusing the loader reads the table again each time the fragment
		// returns to the foreground.
		getLoaderManager().restartLoader(HEADBAND_LOADER_ID, null, this);
	}
	
	/**
	 * We need to pay attention to the bluetooth state.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra is treated as off.
				mBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				updateHeadbandStatus();
			}
		}
	};
	
	/**
	 * Receives every recomputed status from updateHeadbandStatus; subclasses map the codes above
	 * to their views.
	 */
	protected abstract void updateUI(int status);
	
	/**
	 * Recompute the status from the stored headband state and update the UI.
	 */
	private void updateHeadbandStatus() {
		mStatus = getHeadbandStatus(
				mBonded,
				mDocked,
				mOnHead,
				mConnected,
				mHasDocked);
		updateUI(mStatus);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		
		if (id == HEADBAND_LOADER_ID) {
			loader = new CursorLoader(
					getActivity(), 
					ZeoContract.Headband.CONTENT_URI, 
					HEADBAND_PROJECTION, 
					null, 
					null,
					"updated_on DESC");
		}
		
		return loader;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		EnhancedCursor c = new EnhancedCursor(cursor);
		if (mBluetoothAdapter != null) {
			// Broadcasts are missed while paused, so the adapter's current state is read again
			// before any status is computed.
			mBluetoothState = mBluetoothAdapter.getState();
		}
		
		// Starting at 0 makes the loop stop at the first row whose status is above
		// BLUETOOTH_UNAVAILABLE; with no adapter every row yields 0, so nothing is stored and
		// every row is visited.
		int headbandStatus = BLUETOOTH_UNAVAILABLE;
		if (c.moveToFirst()) {
			//
			// Walk through the records until one gives a status above the
			// current one:
			//
			do {
				boolean bonded = c.getBoolean("bonded");
				boolean docked = c.getBoolean("docked");
				boolean onHead = c.getBoolean("on_head");
				boolean connected = c.getBoolean("connected");
				// A zero or missing timestamp counts as never docked.
				boolean hasDocked = c.getLong("last_docked_timestamp") > 0;
				int status = getHeadbandStatus(
						bonded,
						docked,
						onHead,
						connected,
						hasDocked);

				// Keep the state of this headband as the one shown to the user.
				if (status > headbandStatus) {
					headbandStatus = status;

					mBonded = bonded;
					mDocked = docked;
					mOnHead = onHead;
					mConnected = connected;
					mHasDocked = hasDocked;
					
					// Only the first qualifying row supplies the kept flags, and with this sort
					// that is the newest one.
					break;
				}
			} while (c.moveToNext());
		} else {
			// No headband in the database...
			headbandStatus = getHeadbandStatus(
					true,
					true,
					false,
					false,
					true);
		}
		
		// updateUI runs only when the value found differs from the last one shown, and it then
		// receives the status recomputed from the stored flags rather than headbandStatus. For an
		// empty table the fixed arguments give HEADBAND_DISCONNECTED while Bluetooth is on, and
		// the stored flags stay as they were.
		if (headbandStatus != mStatus) {
			updateHeadbandStatus();
		}
	}
	
	/**
	 * Returns the status code for the headband status based on the bluetooth and headband state.
	 */
	private int getHeadbandStatus(boolean bonded, boolean docked, boolean onHead, boolean connected, boolean hasDocked) {
		int status = 0;
		
		// The Bluetooth checks take precedence over every headband flag; STATE_ON and any other
		// state fall through to the headband checks.
		if (mBluetoothAdapter == null) {
			status = BLUETOOTH_UNAVAILABLE;
		} else if (mBluetoothState == BluetoothAdapter.STATE_OFF || mBluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
			status = BLUETOOTH_OFF;
		} else if (mBluetoothState == BluetoothAdapter.STATE_TURNING_ON) {
			status = BLUETOOTH_LOADING;
		} else {
			// The headband checks run in priority order. A paired, connected, undocked headband
			// that is off the head and has never docked gives HEADBAND_NEVER_DOCKED (4); the same
			// headband after a past dock gives HEADBAND_OFF_HEAD (6).
			if (!bonded) {
				status = HEADBAND_NOT_PAIRED;
			} else if (!connected) {
				status = HEADBAND_DISCONNECTED;
			} else if (docked) {
				status = HEADBAND_CHARGING;
			} else if (!onHead) {
				if (hasDocked) {
					status = HEADBAND_OFF_HEAD;
				} else {
					status = HEADBAND_NEVER_DOCKED;
				}
			} else {
				status = HEADBAND_TRACKING;
			}
		}
		
		return status;
	}
}
