/*
 * Helps restore a lost connection by cycling Bluetooth off and on, or by clearing the pairing and
 * starting pairing again. The disable button only turns Bluetooth off; the broadcast receiver,
 * registered in onResume and unregistered in onPause, watches adapter state changes, calls
 * enable() once the adapter reaches STATE_OFF, and flips the ViewFlipper to show which phase is
 * running. The pair button removes the bond of every paired device whose address starts with a
 * fixed prefix, then opens AutopairActivity and closes this screen. A HEADBAND_CONNECTED broadcast
 * also closes it.
 */
package com.melmevo.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.lang.reflect.Method;
import java.util.Set;

public class NotConnectedHelpActivity extends FragmentActivity {
	// TAG for log output
	private static final String TAG = NotConnectedHelpActivity.class.getSimpleName();
	
	/**
	 * Child indexes passed to setDisplayedChild on mBluetoothFlipper; 0 shows the button, 1 the
	 * disabling view, 2 the enabling view.
	 */
	private static final int VIEW_DISABLE_ENABLE_BUTTON = 0;
	private static final int VIEW_DISABLING_BLUETOOTH = 1;
	private static final int VIEW_ENABLING_BLUETOOTH = 2;

	private ViewFlipper mBluetoothFlipper;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Last adapter state seen, seeded from getState() in onCreate; the receiver ignores broadcasts
	 * that repeat it.
	 */
	private int mBluetoothState = BluetoothAdapter.STATE_OFF;
	/**
	 * Set by the first displayChild call so fade animations are turned on only once; onPause
	 * clears it together with the animations.
	 */
	private boolean mHasAnimated;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the activity shows a toast and finishes before setContentView,
		// so no views, listeners or receiver state are set up.
		if (mBluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), R.string.cannot_fix_connection_if_bluetooth_is_unavailable,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}	
		// Setup variable bluetooth state for future check
		mBluetoothState = mBluetoothAdapter.getState();
		setContentView(R.layout.activity_not_connected_help);
		
		// Get view flipper for bluetooth
		mBluetoothFlipper = (ViewFlipper) findViewById(R.id.disable_enable_flipper);

		
		// Only disables; turning Bluetooth back on happens in the receiver once STATE_OFF arrives,
		// which gives a full off/on cycle.
		findViewById(R.id.disable_enable_bluetooth).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disable bluetooth
				mBluetoothAdapter.disable();
			}
		});
		
		Button autopairButton = (Button) findViewById(R.id.unpair_pair_headband);
		boolean hasExistingHeadband = false;
		// The button label is chosen once here from the current bonds and is not refreshed later.
		Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : devices) {
			if (device.getAddress().startsWith("4C:98:EF:")) {
				hasExistingHeadband = true;
				break;
			}
		}
		if (hasExistingHeadband) {
			autopairButton.setText(R.string.unpair_your_headband);
		} else {
			autopairButton.setText(R.string.pair_your_headband);
		}
		autopairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
				if (!devices.isEmpty()) {
					for (BluetoothDevice device : devices) {
						if (device.getAddress().startsWith("4C:98:EF:")) {
							try {
                                // removeBond is looked up by reflection on BluetoothDevice; any
                                // failure is logged and the loop goes on to the next matching
                                // device.
                                Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                                removeBondMethod.invoke(device);
                            } catch (Exception e) {
                                Log.w(TAG, "Failure to remove bond for device: " + device, e);
                            }
						}
					}
				}
				// Reached whether or not a bond was found or removed.
				startActivity(new Intent(NotConnectedHelpActivity.this, AutopairActivity.class));
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Matches the registerReceiver call in onResume.
    	unregisterReceiver(mBroadcastReceiver);
		// With the flag reset, the first flip after returning has no fade, and displayChild then
		// turns the animations back on.
		mHasAnimated = false;
		mBluetoothFlipper.setInAnimation(null);
		mBluetoothFlipper.setOutAnimation(null);
    }

    @Override
    public void onResume() {
    	super.onResume();
		// Register broadcast receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.melmevo.android.headband.action.HEADBAND_CONNECTED");
		registerReceiver(mBroadcastReceiver, filter);
		if (mHasAnimated) {
			enableAnimation();
		}
	}
    
    /** Broadcast receiver to catch up on Bluetooth messages. */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// See if Bluetooth has changed states.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Get Bluetooth adapter state
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				// Trace: ON, then TURNING_OFF shows child 1, OFF calls enable(), TURNING_ON shows
				// child 2, and ON shows child 0 again.
				if (state != mBluetoothState) {
					// Bluetooth disabling
					if (state == BluetoothAdapter.STATE_TURNING_OFF) {
						displayChild(VIEW_DISABLING_BLUETOOTH);
					}
					// Bluetooth enabling
					else if (state == BluetoothAdapter.STATE_TURNING_ON) {
						displayChild(VIEW_ENABLING_BLUETOOTH);
					}
					// Bluetooth disabled, enable
					else if (state == BluetoothAdapter.STATE_OFF) {
						// This runs for any switch to OFF while the receiver is registered,
						// including one not started by the disable button.
						mBluetoothAdapter.enable();
					}
					else if (state == BluetoothAdapter.STATE_ON) {
						displayChild(VIEW_DISABLE_ENABLE_BUTTON);
					}
					mBluetoothState = state;
				}
			}
			else if ("com.melmevo.android.headband.action.HEADBAND_CONNECTED".equals(action)) {
				// Headband is connected do not remain on this view
				Toast.makeText(NotConnectedHelpActivity.this, "Headband is now connected. No longer need help.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
    
    /**
     * Leaves the flipper alone if the child is already shown; animations are enabled after the
     * switch, so the first switch happens without a fade.
     */
    private void displayChild(int num) {
		// Display child
		if (mBluetoothFlipper.getDisplayedChild() != num) {
			mBluetoothFlipper.setDisplayedChild(num);
		}
		// After the first switch, set animations so all later switches
		// are animated.
		if (!mHasAnimated) {
			enableAnimation();
			mHasAnimated = true;
		}
    }
    
    private void enableAnimation() {
		// Enable animation
		mBluetoothFlipper.setInAnimation(this, android.R.anim.fade_in);
		mBluetoothFlipper.setOutAnimation(this, android.R.anim.fade_out);
    }
}
