package com.melmevo.android.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmevo.android.Log;

/**
 * Clears the snooze alert at boot, resets timestamps on timezone changes,
 * and schedules the next alarm.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmInitReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(TAG, "AlarmInitReceiver" + action);
        /* At boot time any saved snooze alert is cleared
        * and the next alarm is scheduled.
        */
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Alarms.saveSnoozeAlert(context, -1, -1L);
        }
        // The timezone changed.
        else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Alarms.clearTimestamps(context);
        }

        // These two calls run for every action received, not only boot and time zone changes.
        Alarms.disableExpiredAlarms(context);
        Alarms.readyNextAlert(context);
    }
}
