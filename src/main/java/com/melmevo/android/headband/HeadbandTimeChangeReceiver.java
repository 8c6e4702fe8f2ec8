/*
 * When Android reports a change of the system clock, every stored headband row is flagged as
 * needing a clock offset. Intents with no action or with other actions are only logged.
 */
package com.melmevo.android.headband;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melmevo.android.Log;
import com.melmevo.android.data.ZeoContract;

/**
 * Watches for when android date time changes and flags the headbands
 * for a clock sync.
 *
 */
public class HeadbandTimeChangeReceiver extends BroadcastReceiver {

    private static final String TAG = HeadbandTimeChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            Log.w(TAG, "Time change received encountered intent without action.");
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            Log.d(TAG, "Received time change from android. Flagging to time sync headbands.");
            ContentValues values = new ContentValues(1);
            values.put("need_clock_offset", true);
            // A null selection and null arguments apply the flag to all headband rows, not to one
            // device.
            context.getContentResolver().update(ZeoContract.Headband.CONTENT_URI, values, null, null);
        } else {
            Log.w(TAG, "Unknown action received: " + action);
        }
    }

}
