/*
 * Records, in the app's default shared preferences, the wall-clock time in milliseconds of the
 * latest airplane-mode switch and of the latest clock or time-zone change, so ZeoUploadRecord can
 * read them back later. Each handled broadcast overwrites its single key with commit(). Other
 * actions are ignored, and nothing is committed for them.
 */
package com.melmevo.android.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UploadDataCollector extends BroadcastReceiver {
	public UploadDataCollector() {	
	}
	@Override
	public void onReceive(Context context, Intent broadcast) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context
        		.getApplicationContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
        String action = broadcast.getAction();
        if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
        	// A missing "state" extra defaults to false, so it is recorded as airplane mode
        	// turning off.
        	boolean isAirplaneOn = broadcast.getBooleanExtra("state", false);
        	if(isAirplaneOn) {
        		/* Airplane Mode Turned on. */
        		prefsEditor.putLong(DataUpload.PREF_LAST_AIRPLANE_ON, System.currentTimeMillis());
        		prefsEditor.commit();
        	} else {
        		/* Airplane Mode Turned off */
        		prefsEditor.putLong(DataUpload.PREF_LAST_AIRPLANE_OFF, System.currentTimeMillis());
        		prefsEditor.commit();	
        	}
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
        	/* RTC Change value occurred */
    		prefsEditor.putLong(DataUpload.PREF_LAST_RTC_CHANGE_VALUE, System.currentTimeMillis());
    		prefsEditor.commit();	
        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
        	// A time-zone change writes the same key as a clock change, so the key holds whichever
        	// of the two happened last.
        	prefsEditor.putLong(DataUpload.PREF_LAST_RTC_CHANGE_VALUE, System.currentTimeMillis());
    		prefsEditor.commit();		
        }
	}
}
