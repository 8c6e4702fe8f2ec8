/*
 * Tests the alarm clock's screens, receivers and sounding service against Robolectric's alarm
 * manager, notification and broadcast shadows. storedAlarm saves an enabled alarm with a 7-minute
 * snooze and a 1-minute timeout through Alarms.saveAlarm. The tests then find that alarm armed in
 * the shadow alarm manager, or drive the receivers, the alert activity and the klaxon service with
 * it directly. An alarm travels in intents as a parcelable extra or as raw parcel bytes under
 * "intent.extra.alarm_raw", and the tests build both forms. rows counts the rows of an event
 * table, and broadcastSent searches every broadcast sent so far, so the tests check ringing,
 * snoozing and timing out through stored events and sent broadcasts.
 */
package com.melmevo.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevo.android.R;
import com.melmevo.android.TestUtil;
import com.melmevo.android.data.ZeoContract;
import com.melmevo.android.headband.HeadbandService;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so this field is looked up again each time,
     * inside that test's sandbox.
     */
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

    /**
     * Snooze and timeout are in minutes: the snooze test expects 7 × 60,000 ms and the timeout
     * test advances one minute. Later code reads alarm.id from this object after saving.
     */
    private Alarm storedAlarm(boolean smartWake) {
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        alarm.smartWake = smartWake;
        alarm.snoozeDuration = 7;
        alarm.timeout = 1;
        Alarms.saveAlarm(mApp, alarm);
        return alarm;
    }

    private int rows(android.net.Uri uri) {
        // No projection or selection, so the count covers the whole table; the cursor is closed
        // before returning.
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private boolean broadcastSent(String action) {
        // Searches all broadcasts sent since the test began, in any order, so a match may come
        // from any earlier step.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmSavedInTheEditorIsStoredAndArmed() {
        SetAlarmActivity editor = Robolectric.buildActivity(SetAlarmActivity.class).setup().get();
        ListView prefs = editor.getListView();
        // Row 0 of the preference list opens the time picker; setting 6:45 and confirming fills in
        // the editor before save.
        shadowOf(prefs).performItemClick(0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.alarm_save).performClick();

        Alarm saved = Alarms.queryForAlarm(mApp, Alarm.CONTENT_URI_EARLIEST);
        assertEquals(6, saved.hour);
        assertEquals(45, saved.minute);
        // The stored timestamp must equal calculateAlarm for 6:45 and the saved days from the
        // current time, and that same time must be the one armed in the alarm manager.
        assertEquals(Alarms.calculateAlarm(6, 45, saved.daysOfWeek, System.currentTimeMillis()), saved.timestamp);
        assertEquals(saved.timestamp, mAlarms.getNextScheduledAlarm().triggerAtTime);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        // The default preferences file is named after the package plus "_preferences", and saving
        // must record "last_alarm_change" there.
        assertTrue(mApp.getSharedPreferences(mApp.getPackageName() + "_preferences", 0).contains("last_alarm_change"));
    }

    @Test
    public void alarmListShowsEditsAndTogglesAlarms() {
        Alarm alarm = storedAlarm(false);
        AlarmClockActivity list = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();
        ListView alarms = list.findViewById(R.id.alarms_list);
        shadowOf(alarms).populateItems();
        android.view.View row = alarms.getChildAt(0);
        assertEquals(Alarms.formatTime(mApp, alarm), ((TextView) row.findViewById(R.id.timeDisplay)).getText().toString());

        // The on/off control writes straight to the store, so the alarm reads back disabled at
        // once.
        row.findViewById(R.id.clock_onoff).performClick();
        assertTrue(!Alarms.queryForAlarm(mApp, Alarm.buildUri(alarm.id)).enabled);

        shadowOf(alarms).performItemClick(0);
        Intent edit = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SetAlarmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(alarm.id, edit.getIntExtra("alarm_id", -1));
        list.findViewById(R.id.add_alarm).performClick();
        // Default 0 differs from the expected -1, so the assertion fails if "alarm_id" is missing.
        assertEquals(-1, shadowOf(mApp).getNextStartedActivity().getIntExtra("alarm_id", 0));

        // The open list follows the store: a deleted alarm leaves it.
        Alarms.deleteAlarm(mApp, alarm.id);
        // Idled so the list's data reload runs after the delete, and the adapter then holds no
        // rows.
        ShadowLooper.idleMainLooper();
        assertEquals(0, alarms.getAdapter().getCount());
    }

    @Test
    public void armedAlertRingsTheAlarm() throws Exception {
        storedAlarm(false);
        // The armed PendingIntent keeps the intent it wraps, and the alarm is read back from its
        // byte-array extra.
        Intent armed = shadowOf(mAlarms.getNextScheduledAlarm().operation).getSavedIntent();
        Alarm ringing = Alarm.alarmFromByteArrayExtra(armed);
        // The alert goes off at its time.
        ringing.timestamp = System.currentTimeMillis();
        // withRaw repacks the changed alarm as raw parcel bytes under the armed intent's own
        // action.
        new AlarmReceiver().onReceive(mApp, withRaw(armed.getAction(), ringing));

        assertEquals(AlarmAlertActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(TestUtil.nextStartedService(mApp, AlarmKlaxon.class, null));
        // One ring gives the alert screen, the klaxon service and exactly one alert-event row.
        assertEquals(1, rows(ZeoContract.AlarmAlertEvent.CONTENT_URI));
    }

    private static Intent withRaw(String action, Alarm alarm) {
        // marshall copies the parcel's bytes into a new array, so the parcel can be recycled
        // before the intent is used.
        android.os.Parcel p = android.os.Parcel.obtain();
        alarm.writeToParcel(p, 0);
        Intent intent = new Intent(action).putExtra("intent.extra.alarm_raw", p.marshall());
        p.recycle();
        return intent;
    }

    private AlarmAlertActivity alertFor(Alarm alarm, int reason) {
        // Passes the alarm as a parcelable and the early-wake reason as an int; 0 is used where no
        // early wake is meant.
        Intent intent = new Intent(mApp, AlarmAlertActivity.class).putExtra("intent.extra.alarm", alarm)
                .putExtra("early_wake_reason", reason);
        return Robolectric.buildActivity(AlarmAlertActivity.class, intent).setup().get();
    }

    @Test
    public void snoozeRearmsAtSnoozeLengthAndEndsTheAlert() {
        Alarm alarm = storedAlarm(false);
        AlarmAlertActivity alert = alertFor(alarm, 0);
        final long before = System.currentTimeMillis();
        alert.findViewById(R.id.snooze).performClick();

        long armedAt = mAlarms.getNextScheduledAlarm().triggerAtTime;
        // Expected trigger is the click time plus 420,000 ms (7 min), within 5 s to allow for time
        // spent in the click.
        assertTrue(Math.abs(armedAt - (before + 7 * 60000L)) < 5000);
        assertEquals(1, rows(ZeoContract.AlarmSnoozeEvent.CONTENT_URI));
        assertTrue(broadcastSent("com.melmevo.android.alarm.action.ALARM_DONE"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void dismissEndsTheAlert() {
        AlarmAlertActivity alert = alertFor(storedAlarm(false), 0);
        alert.findViewById(R.id.dismiss).performClick();
        assertTrue(broadcastSent("com.melmevo.android.alarm.action.ALARM_DONE"));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void soundTimesOutAndTheSilencedNoticeFollows() {
        Alarm alarm = storedAlarm(false);
        Intent start = new Intent(mApp, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm);
        // Starts the service with the alarm and runs one start command, as the system would
        // deliver it.
        Robolectric.buildService(AlarmKlaxon.class, start).create().startCommand(0, 1);
        // Advances the looper clock by one minute, the alarm's timeout, so the delayed timeout
        // work runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        Intent timeout = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            // The last matching broadcast is kept; it must carry the timeout in minutes, 1 here.
            if ("alarm_timeout".equals(intent.getAction())) {
                timeout = intent;
            }
        }
        assertNotNull(timeout);
        assertEquals(1, timeout.getIntExtra("extra_timeout_minutes", -1));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(1, rows(ZeoContract.AlarmTimeoutEvent.CONTENT_URI));
    }

    @Test
    public void timeZoneChangeRearms() {
        Alarm alarm = storedAlarm(false);
        // Clears what saving armed, so whatever is armed after the broadcast comes from the
        // time-zone receiver.
        mAlarms.getScheduledAlarms().clear();
        new AlarmInitReceiver().onReceive(mApp, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        Alarm rearmed = Alarms.queryForAlarm(mApp, Alarm.buildUri(alarm.id));
        assertTrue(rearmed.timestamp > System.currentTimeMillis());
        assertEquals(rearmed.timestamp, mAlarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void earlyWakeRingsWithItsReason() {
        Alarm alarm = storedAlarm(true);
        alarm.timestamp = System.currentTimeMillis();
        // The reason code travels unchanged from the receiver's intent into the started alert
        // activity.
        new AlarmReceiver().onReceive(mApp, new Intent("com.melmevo.android.alarm.action.ALARM_EARLY_WAKE")
                .putExtra("intent.extra.alarm", alarm).putExtra("early_wake_reason", 2));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("early_wake_reason", -1));
        AlarmAlertActivity alert = Robolectric.buildActivity(AlarmAlertActivity.class, started).setup().get();
        // Reason 2 shows the non-REM-to-REM transition text on the alert screen.
        assertEquals(mApp.getString(R.string.alarm_reason_non_rem_to_rem_transition),
                ((TextView) alert.findViewById(R.id.alarm_reason)).getText().toString());
    }

    @Test
    public void smartWakeAlarmSendsItsWindowToTheHeadband() {
        Alarm alarm = storedAlarm(true);
        // Saving a smart-wake alarm starts HeadbandService with the wake-window action and the
        // alarm in byte form, matched here by id.
        Intent window = TestUtil.nextStartedService(mApp, HeadbandService.class,
                HeadbandService.ACTION_HEADBAND_WAKE_WINDOW_SEND);
        assertEquals(alarm.id, Alarm.alarmFromByteArrayExtra(window).id);
    }
}
