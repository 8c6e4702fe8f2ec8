/*
 * Edits one Alarm in memory and stores it only when Save is pressed. The alarm is loaded from the
 * alarm_id extra or created new, forced on, and shown in the preference rows by updatePrefs, which
 * every change calls again to refresh the summaries. Label, sound, vibrate, smart wake and window
 * arrive through onPreferenceChange; time, repeat days, snooze and timeout open dialogs from
 * onPreferenceTreeClick. Save passes the alarm to Alarms.saveAlarm and shows popAlarmSetToast with
 * the ring time it returns.
 */
package com.melmevo.android.alarm;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melmevo.android.R;

/**
 * The alarm editor (int extra alarm_id; absent or -1 for a new alarm): time, repeat days, label,
 * sound, vibrate, smart wake and its window, snooze length and ring timeout. Save stores and arms the
 * alarm, Revert leaves it as it was, Delete removes it.
 */
public class SetAlarmActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * getWeekdays is indexed by Calendar's day constants, SUNDAY = 1 to SATURDAY = 7, and is built
     * for the default locale when the class loads.
     */
    private static final String[] DAY_NAMES = new DateFormatSymbols().getWeekdays();
    /**
     * Sets the order of the repeat dialog's rows, Monday first; row i is the index that
     * daysOfWeek.set(i, ...) receives.
     */
    private static final int[] DAY_ORDER = { Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
            Calendar.SATURDAY, Calendar.SUNDAY };

    private Alarm mAlarm;
    private Preference mTimePref;
    private Preference mRepeatPref;
    private EditTextPreference mLabelPref;
    private AudioPreference mAudioPref;
    private CheckBoxPreference mVibratePref;
    private CheckBoxPreference mSmartWakePref;
    private ListPreference mWakeWindowPref;
    private Preference mSnoozePref;
    private Preference mTimeoutPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_alarm);
        addPreferencesFromResource(R.xml.alarm_prefs);
        mTimePref = findPreference("time");
        mRepeatPref = findPreference("repeat");
        mLabelPref = (EditTextPreference) findPreference("label");
        mAudioPref = (AudioPreference) findPreference("alarm");
        mVibratePref = (CheckBoxPreference) findPreference("vibrate");
        mSmartWakePref = (CheckBoxPreference) findPreference("smart_wake");
        mWakeWindowPref = (ListPreference) findPreference("wake_window");
        mSnoozePref = findPreference("snooze_duration");
        mTimeoutPref = findPreference("timeout");
        // Only these five rows report values through onPreferenceChange; the other four are
        // handled as clicks in onPreferenceTreeClick.
        for (Preference p : new Preference[] { mLabelPref, mAudioPref, mVibratePref, mSmartWakePref, mWakeWindowPref }) {
            p.setOnPreferenceChangeListener(this);
        }

        final int id = getIntent().getIntExtra(AlarmClockActivity.EXTRA_ALARM_ID, -1);
        // An unknown id also leads to a new alarm, with Delete turned off.
        mAlarm = id == -1 ? null : Alarms.queryForAlarm(this, Alarm.buildUri(id));
        if (mAlarm == null) {
            mAlarm = new Alarm();
            findViewById(R.id.alarm_delete).setEnabled(false);
        }
        // Saving an alarm turns it on.
        mAlarm.enabled = true;
        // Shows mAlarm in the rows before any listener can change it.
        updatePrefs();

        findViewById(R.id.alarm_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveAlarm returns the ring time it worked out, and the toast turns that into a
                // delay from now.
                popAlarmSetToast(SetAlarmActivity.this, Alarms.saveAlarm(SetAlarmActivity.this, mAlarm));
                finish();
            }
        });
        findViewById(R.id.alarm_revert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Revert only closes the screen, since mAlarm was changed only in memory.
                finish();
            }
        });
        findViewById(R.id.alarm_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SetAlarmActivity.this).setTitle(R.string.delete_alarm)
                        .setMessage(R.string.delete_alarm_confirm)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the stored alarm and closes the editor;
                                // Alarms.deleteAlarm re-arms the next alert.
                                Alarms.deleteAlarm(SetAlarmActivity.this, mAlarm.id);
                                finish();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    private void updatePrefs() {
        mTimePref.setSummary(Alarms.formatTime(this, mAlarm));
        mRepeatPref.setSummary(mAlarm.daysOfWeek.toString(this, true));
        mLabelPref.setText(mAlarm.label);
        mLabelPref.setSummary(mAlarm.getLabelOrDefault(this));
        mAudioPref.setAudio(mAlarm.audio);
        mVibratePref.setChecked(mAlarm.vibrate);
        mSmartWakePref.setChecked(mAlarm.smartWake);
        // The list keeps strings, so the minute count is converted both ways; getEntry gives the
        // shown text for the chosen value.
        mWakeWindowPref.setValue(Integer.toString(mAlarm.wakeWindow));
        mWakeWindowPref.setSummary(mWakeWindowPref.getEntry());
        // Snooze and timeout both use the minutes string with their number.
        mSnoozePref.setSummary(getString(R.string.minutes, mAlarm.snoozeDuration));
        mTimeoutPref.setSummary(getString(R.string.minutes, mAlarm.timeout));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mLabelPref) {
            mAlarm.label = (String) newValue;
        } else if (preference == mAudioPref) {
            mAlarm.audio = (Uri) newValue;
            // A null URI from the sound row means no sound, and silent follows it.
            mAlarm.silent = newValue == null;
        } else if (preference == mVibratePref) {
            // Check box values arrive boxed as Boolean.
            mAlarm.vibrate = (Boolean) newValue;
        } else if (preference == mSmartWakePref) {
            mAlarm.smartWake = (Boolean) newValue;
        } else if (preference == mWakeWindowPref) {
            // Clamped, so a value above WAKE_WINDOW_MAX is stored as the maximum.
            mAlarm.wakeWindow = Math.min(Integer.parseInt((String) newValue), Alarm.WAKE_WINDOW_MAX);
        }
        updatePrefs();
        // Returning true lets the preference keep its new value.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        if (preference == mTimePref) {
            // Opens at the alarm's current hour and minute, in 12 or 24 hour form as the phone is
            // set.
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mAlarm.hour = hourOfDay;
                    mAlarm.minute = minute;
                    updatePrefs();
                }
            }, mAlarm.hour, mAlarm.minute, DateFormat.is24HourFormat(this)).show();
        } else if (preference == mRepeatPref) {
            // Names follow DAY_ORDER; for example, row 0 is the name for Calendar.MONDAY (2).
            String[] names = new String[DAY_ORDER.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = DAY_NAMES[DAY_ORDER[i]];
            }
            // The check boxes start from the alarm's days, and each tick changes mAlarm at once,
            // so OK only closes the dialog.
            new AlertDialog.Builder(this).setTitle(R.string.alarm_repeat)
                    .setMultiChoiceItems(names, mAlarm.daysOfWeek.getBooleanArray(),
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    mAlarm.daysOfWeek.set(which, isChecked);
                                    updatePrefs();
                                }
                            }).setPositiveButton(android.R.string.ok, null).show();
        } else if (preference == mSnoozePref || preference == mTimeoutPref) {
            // One picker serves both values; it is given 1 and 30 for the snooze and 1 and 60 for
            // the timeout.
            final boolean snooze = preference == mSnoozePref;
            final NumberPickerDialog picker = new NumberPickerDialog(this,
                    snooze ? mAlarm.snoozeDuration : mAlarm.timeout, 1, snooze ? 30 : 60);
            picker.setTitle(preference.getTitle());
            // Only OK reads the picker; closing it any other way leaves the value unchanged.
            picker.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (snooze) {
                                mAlarm.snoozeDuration = picker.getCurrent();
                            } else {
                                mAlarm.timeout = picker.getCurrent();
                            }
                            updatePrefs();
                        }
                    });
            picker.show();
        }
        // Every row still returns the default handling's result.
        return super.onPreferenceTreeClick(screen, preference);
    }

    /** Shows how long from now the alarm rings, as the alarm_set texts put it. */
    static void popAlarmSetToast(Context context, long timeInMillis) {
        // A ring time in the past counts as 0.
        final long delta = Math.max(timeInMillis - System.currentTimeMillis(), 0);
        // Rounds up to whole minutes: 61 seconds gives 2 minutes, and a delta of 0 gives 0.
        final long minutesTotal = (delta + 59999) / 60000;
        // Example: 1500 minutes gives 1 day (1440), 1 hour and 0 minutes.
        final long days = minutesTotal / (60 * 24);
        final long hours = minutesTotal / 60 % 24;
        final long minutes = minutesTotal % 60;
        String daySeq = days == 0 ? "" : days == 1 ? context.getString(R.string.day)
                : context.getString(R.string.days, Long.toString(days));
        String hourSeq = hours == 0 ? "" : hours == 1 ? context.getString(R.string.hour)
                : context.getString(R.string.hours, Long.toString(hours));
        String minSeq = minutes == 0 ? "" : minutes == 1 ? context.getString(R.string.minute)
                : context.getString(R.string.minutes, Long.toString(minutes));
        // Bits show which parts are present, 1 for days, 2 for hours and 4 for minutes; 1500
        // minutes gives 1|2 = 3, and 0 minutes gives 0.
        final int index = (days > 0 ? 1 : 0) | (hours > 0 ? 2 : 0) | (minutes > 0 ? 4 : 0);
        // alarm_set needs eight formats, one for each combination; each takes the three strings,
        // with an empty string for any part that is absent.
        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        Toast.makeText(context, String.format(formats[index], daySeq, hourSeq, minSeq), Toast.LENGTH_LONG).show();
    }
}
