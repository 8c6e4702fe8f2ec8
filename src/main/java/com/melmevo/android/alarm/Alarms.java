package com.melmevo.android.alarm;

import java.util.Calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.melmevo.android.Log;
import com.melmevo.android.headband.HeadbandService;
import com.melmevo.android.upload.DataUpload;

/**
 * Reads, changes and schedules the alarms of content://com.melmevo/alarms. Every enabled alarm keeps
 * alarm_timestamp at its next ring time; the earliest ring, or a pending snooze, is armed with
 * AlarmManager as the ALARM_ALERT broadcast carrying the alarm's raw bytes.
 */
public class Alarms {
    private static final String TAG = Alarms.class.getSimpleName();

    static final String ACTION_ALARM_ALERT = "com.melmevo.android.alarm.action.ALARM_ALERT";
    static final String ACTION_ALARM_DONE = "com.melmevo.android.alarm.action.ALARM_DONE";
    static final String EXTRA_ALARM = "intent.extra.alarm";
    static final String EXTRA_ALARM_RAW = "intent.extra.alarm_raw";

    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    private Alarms() {
    }

    /** The first alarm the URI gives, or null. */
    public static Alarm queryForAlarm(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri, Alarm.QUERY_COLUMNS, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? new Alarm(c) : null;
        } finally {
            c.close();
        }
    }

    /** The alarm's time of day, in 12 or 24 hour form as the phone is set. */
    public static String formatTime(Context context, Alarm alarm) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minute);
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa", c).toString();
    }

    /**
     * The next time, after {@code now}, that an alarm of this hour, minute and repeat days rings.
     */
    static long calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        final int nowHour = c.get(Calendar.HOUR_OF_DAY);
        final int nowMinute = c.get(Calendar.MINUTE);
        // A time not later than now today rings tomorrow.
        if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        final int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c.getTimeInMillis();
    }

    private static void update(Context context, int id, ContentValues values) {
        context.getContentResolver().update(Alarm.buildUri(id), values, null, null);
    }

    /** Remembers a change the user made, for the upload record. */
    private static void noteChange(Context context, long alarmTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(DataUpload.PREF_LAST_ALARM_CHANGE, System.currentTimeMillis());
        editor.putLong(DataUpload.PREF_LAST_ALARM_CHANGE_VALUE, alarmTime);
        editor.commit();
    }

    /**
     * Stores the alarm, new when its id is -1, with its next ring time, and arms the next alert.
     * Returns the ring time, or 0 when the alarm is off.
     */
    public static long saveAlarm(Context context, Alarm alarm) {
        alarm.timestamp = alarm.enabled ? calculateAlarm(alarm.hour, alarm.minute, alarm.daysOfWeek,
                System.currentTimeMillis()) : 0;
        ContentValues values = alarm.toContentValues();
        if (alarm.id == -1) {
            Uri uri = context.getContentResolver().insert(Alarm.CONTENT_URI, values);
            alarm.id = (int) Alarm.getId(uri);
        } else {
            update(context, alarm.id, values);
        }
        disableSnoozeAlert(context, alarm.id);
        noteChange(context, alarm.timestamp);
        readyNextAlert(context);
        return alarm.timestamp;
    }

    /** Turns the alarm on or off; returns its ring time, or 0 when off. */
    public static long enableAlarm(Context context, int id, boolean enabled) {
        Alarm alarm = queryForAlarm(context, Alarm.buildUri(id));
        if (alarm == null) {
            return 0;
        }
        alarm.enabled = enabled;
        return saveAlarm(context, alarm);
    }

    public static void deleteAlarm(Context context, int id) {
        context.getContentResolver().delete(Alarm.buildUri(id), null, null);
        disableSnoozeAlert(context, id);
        noteChange(context, 0);
        readyNextAlert(context);
    }

    /**
     * Saves the one pending snooze: the alarm of this id rings again at {@code time}. An id of -1
     * clears it. Either way the next alert is armed again.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (id == -1) {
            editor.remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME);
        } else {
            editor.putInt(PREF_SNOOZE_ID, id).putLong(PREF_SNOOZE_TIME, time);
        }
        editor.commit();
        readyNextAlert(context);
    }

    /** Clears the pending snooze if it is the alarm of this id. */
    public static void disableSnoozeAlert(Context context, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getInt(PREF_SNOOZE_ID, -1) == id) {
            prefs.edit().remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME).commit();
        }
    }

    /** Clears every alarm's ring time, to be worked out again in the time zone now in force. */
    public static void clearTimestamps(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("alarm_timestamp", 0L);
        context.getContentResolver().update(Alarm.CONTENT_URI, values, null, null);
    }

    /** Turns off the enabled one-shot alarms whose ring time has passed. */
    public static void disableExpiredAlarms(Context context) {
        final long now = System.currentTimeMillis();
        ContentValues values = new ContentValues(1);
        values.put("alarm_enabled", false);
        context.getContentResolver().update(Alarm.CONTENT_URI, values,
                "alarm_enabled=1 AND alarm_days_of_week=0 AND alarm_timestamp>0 AND alarm_timestamp<?",
                new String[] { Long.toString(now) });
    }

    /** After a ring: a repeating alarm moves on to its next time, a one-shot alarm is turned off. */
    public static void resetAlarm(Context context, Alarm alarm) {
        ContentValues values = new ContentValues(2);
        if (alarm.daysOfWeek.isRepeatSet()) {
            values.put("alarm_timestamp", calculateAlarm(alarm.hour, alarm.minute, alarm.daysOfWeek,
                    Math.max(System.currentTimeMillis(), alarm.timestamp)));
        } else {
            values.put("alarm_enabled", false);
        }
        update(context, alarm.id, values);
    }

    /**
     * After an early ring through the headband: the alarm is reset as after its ring, so that the
     * time-reached alert of this occurrence is replaced when the next alert is armed.
     */
    public static void resetSmartWakeAlarm(Context context, Alarm alarm) {
        resetAlarm(context, alarm);
    }

    /**
     * Brings the ring time of every enabled alarm up to date and arms the earliest ring, or the
     * pending snooze if it comes first; a smart-wake alarm's window goes to the headband.
     */
    public static void readyNextAlert(Context context) {
        final ContentResolver cr = context.getContentResolver();
        final long now = System.currentTimeMillis();
        Cursor c = cr.query(Alarm.CONTENT_URI, Alarm.QUERY_COLUMNS, Alarm.WHERE_ENABLED, null, null);
        Alarm next = null;
        if (c != null) {
            while (c.moveToNext()) {
                Alarm alarm = new Alarm(c);
                if (alarm.timestamp == 0 || alarm.timestamp < now && alarm.daysOfWeek.isRepeatSet()) {
                    alarm.timestamp = calculateAlarm(alarm.hour, alarm.minute, alarm.daysOfWeek, now);
                    ContentValues values = new ContentValues(1);
                    values.put("alarm_timestamp", alarm.timestamp);
                    update(context, alarm.id, values);
                }
                if (alarm.timestamp >= now && (next == null || alarm.timestamp < next.timestamp)) {
                    next = alarm;
                }
            }
            c.close();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        if (snoozeId != -1) {
            Alarm snoozed = queryForAlarm(context, Alarm.buildUri(snoozeId));
            final long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, 0);
            if (snoozed != null && (next == null || snoozeTime < next.timestamp)) {
                snoozed.timestamp = snoozeTime;
                next = snoozed;
            }
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alert = new Intent(ACTION_ALARM_ALERT);
        if (next != null) {
            Parcel parcel = Parcel.obtain();
            next.writeToParcel(parcel, 0);
            alert.putExtra(EXTRA_ALARM_RAW, parcel.marshall());
            parcel.recycle();
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, alert, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent window = new Intent(context, HeadbandService.class);
        if (next == null) {
            am.cancel(sender);
            window.setAction(HeadbandService.ACTION_HEADBAND_WAKE_WINDOW_CLEAR);
        } else {
            Log.v(TAG, "Next alert at " + Log.formatTime(next.timestamp));
            am.setExact(AlarmManager.RTC_WAKEUP, next.timestamp, sender);
            if (next.smartWake) {
                window.setAction(HeadbandService.ACTION_HEADBAND_WAKE_WINDOW_SEND);
                window.putExtra(EXTRA_ALARM_RAW, alert.getByteArrayExtra(EXTRA_ALARM_RAW));
            } else {
                window.setAction(HeadbandService.ACTION_HEADBAND_WAKE_WINDOW_CLEAR);
            }
        }
        context.startService(window);
    }
}
