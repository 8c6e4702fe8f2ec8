/*
 * Responds to Bluetooth bond-state broadcasts for devices whose address starts with a fixed
 * prefix. When a device becomes bonded, it passes that device to HeadbandService with the
 * HEADBAND_ADD action. It also marks the matching headband row bonded with a timestamp if the
 * device came from the none or bonding state. A device that is still bonding only starts the
 * service. Going from bonded to none marks the row unbonded with a timestamp. A partial wake lock
 * is held for the whole handling and released on both exit paths.
 */
package com.melmevo.android.headband;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.melmevo.android.Log;
import com.melmevo.android.data.ZeoContract;

/**
 * Tracks Bluetooth bonding changes of Zeo headbands.
 *
 */
public class HeadbandBondReceiver extends BroadcastReceiver {

    private static final String TAG = HeadbandBondReceiver.class.getSimpleName();

    /**
     * The prefix is matched with a case-sensitive startsWith against the device address string.
     */
    private static final String ZEO_OUI = "4C:98:EF:";

    /**
     * This is the default when a bond-state extra is missing; it equals none of the Android bond
     * states, so no branch below runs for it.
     */
    private static final int BOND_UNKNOWN = 101;

    @SuppressWarnings("boxing")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ensure we remain awake.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Zeo Headband");
        // Every return path must release this lock: the early return for other devices and the
        // final release at the end.
        wakeLock.acquire();

        // Parse into the intent action.
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            Log.v(TAG, "Bluetooth device bonding changed.");

            int bondState = intent.getIntExtra(
                BluetoothDevice.EXTRA_BOND_STATE, BOND_UNKNOWN);
            int prevBondState = intent.getIntExtra(
                BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BOND_UNKNOWN);
            BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The device extra is used without a null check.
            String deviceAddress = device.getAddress();

            // We only care about Zeo devices.
            if (!deviceAddress.startsWith(ZEO_OUI)) {
                wakeLock.release();
                return;
            }

            if (bondState == BluetoothDevice.BOND_BONDED) {
                // Hand the bonded device to the headband service.
                Log.v(TAG, "Zeo device " + device + " now bounded.");
                Intent connIntent = new Intent(context, HeadbandService.class);
                connIntent.setAction("com.melmevo.android.headband.action.HEADBAND_ADD");
                connIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                context.startService(connIntent);

                // Record that the headband bonded with the device.
                if ((prevBondState == BluetoothDevice.BOND_NONE ||
                     prevBondState == BluetoothDevice.BOND_BONDING) && bondState == BluetoothDevice.BOND_BONDED) {
                    ContentValues values = new ContentValues(2);
                    values.put("bonded", true);
                    values.put("last_bond_timestamp", System.currentTimeMillis());
                    // Rows are matched by address; a count of 0 means no stored headband has this
                    // address, and that is only logged.
                    int count = context.getContentResolver().update(
                            ZeoContract.Headband.CONTENT_URI,
                            values,
                            "bluetooth_address =? ",
                            new String[] { deviceAddress });
                    if (count == 0) {
                        Log.w(TAG, "Failure to update headband " + deviceAddress + " to bonded.");
                    }
                }
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                // Start the headband service.
                Log.v(TAG, "Device " + device + " is bonding.");
                Intent connIntent = new Intent(context, HeadbandService.class);
                // No action is set, so the service is only started and receives no device.
                context.startService(connIntent);
            } else if (bondState == BluetoothDevice.BOND_NONE && prevBondState == BluetoothDevice.BOND_BONDED) {
                Log.v(TAG, "Headband " + device.getAddress() + " now not bonded.");

                // Record that the headband is no longer bonded.
                ContentValues values = new ContentValues(2);
                values.put("bonded", false);
                values.put("last_unbond_timestamp", System.currentTimeMillis());
                int count = context.getContentResolver().update(
                        ZeoContract.Headband.CONTENT_URI,
                        values,
                        "bluetooth_address =? ",
                        new String[] { deviceAddress });
                if (count == 0) {
                    Log.w(TAG, "Failure to update headband " + deviceAddress + " to unbonded.");
                }
            }
        }
        wakeLock.release();
    }

}
