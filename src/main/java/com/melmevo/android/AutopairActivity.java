/*
 * Guides the user through pairing a headband over Bluetooth, using the ViewFlipper's displayed
 * page as the pairing state. A button tap runs startPairingProcess, which either turns the adapter
 * on or starts discovery; each later step is driven by broadcasts the receiver gets while the
 * activity is started. A found device whose address has the expected prefix is either unbonded
 * first, so that its BONDED to NONE event starts a fresh bond, or bonded directly, each on a
 * background task. The two task fields record that the current scan found a device, and a
 * headband-connected broadcast ends the activity.
 */
package com.melmevo.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmevo.android.headband.HeadbandService;

import java.lang.reflect.Method;
import java.util.Set;

public class AutopairActivity extends FragmentActivity {
    private static final String TAG = AutopairActivity.class.getSimpleName();

    /**
     * Child indices into the ViewFlipper. The receiver and the tasks set and compare the displayed
     * child by these numbers, so they must match the order of pages in the layout.
     */
    private static final int VIEW_BLUETOOTH_PAIR_START = 1;
    private static final int VIEW_BLUETOOTH_LOADING = 2;
    private static final int VIEW_SEARCHING = 3;
    private static final int VIEW_REPAIRING = 4;
    private static final int VIEW_CONNECTING = 5;
    private static final int VIEW_NOT_FOUND = 6;
    /**
     * Default for missing bond-state extras. It differs from BOND_NONE, BOND_BONDING and
     * BOND_BONDED, so an intent without those extras matches neither transition tested in the
     * receiver.
     */
    private static final int BOND_UNKNOWN = 101;

    private static final String SAVED_VIEW_FLIPPER = "saved_view_flipper";

    BluetoothAdapter mAdapter;
    ViewFlipper mViewFlipper;
    Handler mHandler;
    /**
     * Set when a bond task is launched for a found device and cleared at each new pairing start.
     * Non-null means the current scan found a headband.
     */
    private RemoveBondTask mRemoveBondTask;
    private CreateBondTask mCreateBondTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autopair);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new Handler();

        // Without an adapter the activity cannot pair, so it asks to close.
        if (mAdapter == null) {
            Log.w(TAG, "Failure to access the bluetooth adapter.");
            finish();
        }

        // Setup the view flipper user interface.
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        // On recreation the page comes from onRestoreInstanceState instead, so the saved step is
        // kept.
        if (savedInstanceState == null)
            mViewFlipper.setDisplayedChild(VIEW_BLUETOOTH_PAIR_START);

        // Both buttons start the same flow, so retrying from the not-found page repeats the whole
        // scan.
        findViewById(R.id.button_pair_headband).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPairingProcess();
            }
        });

        findViewById(R.id.try_pairing_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPairingProcess();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home button returns to HomeActivity and clears the activities above it in the task.
        // Other items fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mViewFlipper.setDisplayedChild(savedInstanceState.getInt(SAVED_VIEW_FLIPPER));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The current page index is what returns the user to the same pairing step after
        // recreation.
        savedInstanceState.putInt(SAVED_VIEW_FLIPPER, mViewFlipper.getDisplayedChild());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Initialize a broadcast receiver to listen to bluetooth and headband connection events.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.melmevo.android.headband.action.HEADBAND_CONNECTED");
        // The receiver is registered in onStart and unregistered in onStop, so Bluetooth events
        // that arrive while the activity is stopped are not seen and do not change the page.
        registerReceiver(mIntentReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mIntentReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flash the headband picture on the starting screen.
        ImageView img = (ImageView)findViewById(R.id.headband_blinking);
        // The headband image must hold a frame animation. It is restarted on every focus change,
        // because setVisible with restart set to true rewinds it to the first frame.
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.setCallback(img);
        frameAnimation.setVisible(true, true);
        frameAnimation.start();
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The connected broadcast ends pairing from any page, including the connecting page
            // whose other events are skipped below.
            if ("com.melmevo.android.headband.action.HEADBAND_CONNECTED".equals(action)) {
                Toast.makeText(AutopairActivity.this, getString(R.string.pairing_complete),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Otherwise skip bluetooth events if we're in the middle of connecting, but for
                // bond state changes, which tell whether the bond failed.
                if (mViewFlipper.getDisplayedChild() == VIEW_CONNECTING
                        && !BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                    return;

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only devices whose address begins with this fixed prefix are taken as
                    // headbands. Other devices are ignored, and discovery continues.
                    if (dev.getAddress().startsWith("4C:98:EF:")) {
                        // An already bonded headband is unbonded first. The new bond then starts
                        // from the BONDED to NONE event handled below, not here.
                        if (isBondedDevice(dev)) {
                            mViewFlipper.setDisplayedChild(VIEW_REPAIRING);
                            mRemoveBondTask = new RemoveBondTask();
                            mRemoveBondTask.execute(dev);
                        } else {
                            mViewFlipper.setDisplayedChild(VIEW_CONNECTING);
                            mCreateBondTask = new CreateBondTask();
                            mCreateBondTask.execute(dev);
                        }
                        // Discovery stops at the first matching headband. The DISCOVERY_FINISHED
                        // event that follows would otherwise show the not-found page, but the task
                        // field set just above prevents that. For example, on VIEW_REPAIRING that
                        // event is not skipped, reaches the null check below, and finds
                        // mRemoveBondTask set.
                        mAdapter.cancelDiscovery();
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    Log.v(TAG, "Received bond state changed message.");
                    BluetoothDevice dev = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (dev.getAddress().startsWith("4C:98:EF:")) {
                        // If the bond state transitioned from BOND_BONDED to
                        // BOND_NONE, then we have to try bonding again.
                        int nextState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BOND_UNKNOWN);
                        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BOND_UNKNOWN);

                        // This is the second half of the repair path. The view stays on
                        // VIEW_REPAIRING; bond events are not skipped on any view.
                        if (previousState == BluetoothDevice.BOND_BONDED && nextState == BluetoothDevice.BOND_NONE) {
                            Log.v(TAG, "Starting attempt to rebond.");
                            mCreateBondTask = new CreateBondTask();
                            mCreateBondTask.execute(dev);
                        } else if (previousState == BluetoothDevice.BOND_BONDING && nextState == BluetoothDevice.BOND_NONE) {
                            Log.v(TAG, "Bonding failed.");
                            mViewFlipper.setDisplayedChild(VIEW_NOT_FOUND);
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    mViewFlipper.setDisplayedChild(VIEW_SEARCHING);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Not found is reported only for a scan that found no headband. Both fields
                    // are null only if startPairingProcess cleared them and no matching
                    // ACTION_FOUND has arrived since.
                    if (mRemoveBondTask == null && mCreateBondTask == null) {
                        Log.v(TAG, "Setting to headband NOT FOUND");
                        mViewFlipper.setDisplayedChild(VIEW_NOT_FOUND);
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && mViewFlipper.getDisplayedChild() == VIEW_BLUETOOTH_LOADING) {
                    // This completes startPairingProcess, which waits on VIEW_BLUETOOTH_LOADING;
                    // other changes are the user's and stand. Discovery begins only after the
                    // adapter reports it is enabled.
                    if (mAdapter.isEnabled()) {
                        // Once the adapter is on, discovery starts. That leads to
                        // DISCOVERY_STARTED and the searching page.
                        mAdapter.startDiscovery();
                    } else {
                        // If this state change left the adapter off, enable is requested again and
                        // the page waits for the next state change.
                        mViewFlipper.setDisplayedChild(VIEW_BLUETOOTH_LOADING);
                        mAdapter.enable();
                    }
                }
            }
        }
    };

    private boolean isBondedDevice(BluetoothDevice dev) {
        Set<BluetoothDevice> devs = mAdapter.getBondedDevices();
        // Membership in the adapter's bonded set decides between the repair path and the direct
        // bond path.
        return devs.contains(dev);
    }

    private void startPairingProcess() {
        // Tasks of an earlier scan no longer stand for a headband found in this one.
        mRemoveBondTask = null;
        mCreateBondTask = null;
        // A disabled adapter is turned on first. The receiver starts discovery later, when it sees
        // ACTION_STATE_CHANGED while VIEW_BLUETOOTH_LOADING is showing.
        if (!mAdapter.isEnabled()) {
            mViewFlipper.setDisplayedChild(VIEW_BLUETOOTH_LOADING);
            mAdapter.enable();
        } else {
            mAdapter.startDiscovery();
        }
    }

    //-----------------------------------Internal Classes-------------------------------------------

    /**
     * An asynchronous task used for creating a bonding relationship with a bluetooth device.
     */
    private class CreateBondTask extends AsyncTask<BluetoothDevice, Void, Boolean> {
        /**
         * Only the first device is used. An empty argument list is logged and ignored.
         * False when the system refuses to start the bond.
         */
        @Override
        protected Boolean doInBackground(BluetoothDevice... devs) {
            if(devs.length == 0) {
                Log.w(TAG, "Attempt to start bonding task with no devices!");
            } else {
                BluetoothDevice dev = devs[0];
                try {
                    Log.v(TAG, "Creating bond for device: " + dev);
                    // createBond is looked up and invoked by reflection. Its boolean result
                    // becomes the task result passed to onPostExecute.
                    Method method = BluetoothDevice.class.getMethod("createBond");
                    return (Boolean) method.invoke(dev);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the reflective call throws, the device is handed to HeadbandService with
                    // the HEADBAND_ADD action, and the task still reports true.
                    Intent newHeadband = new Intent(AutopairActivity.this, HeadbandService.class);
                    newHeadband.setAction("com.melmevo.android.headband.action.HEADBAND_ADD");
                    newHeadband.putExtra(BluetoothDevice.EXTRA_DEVICE, dev);
                    startService(newHeadband);
                }
            }
            // True is returned for an empty argument list and after the service fallback, so
            // onPostExecute leaves the page as it is.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean started) {
            if (!started) {
                mViewFlipper.setDisplayedChild(VIEW_NOT_FOUND);
            }
        }
    }

    /**
     * An asynchronous task used for removing bonding relationship with a bluetooth device.
     */
    private class RemoveBondTask extends AsyncTask<BluetoothDevice, Void, Boolean> {
        @Override
        protected Boolean doInBackground(BluetoothDevice... devs) {
            if(devs.length == 0) {
                Log.w(TAG, "Attempt to start bonding task with no devices!");
            } else {
                BluetoothDevice dev = devs[0];
                Log.v(TAG, "Removing bond for device: " + dev);
                try {
                    // On a failure no rebond event will follow, so the failure page shows.
                    Method m = BluetoothDevice.class.getMethod("removeBond");
                    // A true result leaves the repairing page up while it waits for the receiver's
                    // BONDED to NONE event.
                    return (Boolean) m.invoke(dev);
                } catch (Exception e) {
                    Log.w(TAG, "Caught exception while attempting to remove bond.", e);
                    return false;
                }
            }
            // Null is returned for an empty argument list, and onPostExecute treats it as neither
            // success nor failure.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean removed) {
            // Boolean.FALSE.equals accepts the null result without unboxing, so only an explicit
            // false shows the failure page.
            if (Boolean.FALSE.equals(removed)) {
                mViewFlipper.setDisplayedChild(VIEW_NOT_FOUND);
            }
        }
    }
}
