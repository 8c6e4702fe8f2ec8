/*
 * Shows the ringing alarm given by the Alarms.EXTRA_ALARM extra and ends the alert with a snooze
 * or a dismiss. Both paths end in done(), which stops the AlarmKlaxon service, releases the CPU
 * wake lock held by AlarmAlertWakeLock and broadcasts ACTION_ALARM_DONE. A receiver registered for
 * the activity's whole life closes the screen when an alarm_timeout broadcast names the same alarm
 * id.
 */
package com.melmevo.android.alarm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevo.android.R;
import com.melmevo.android.data.ZeoContract;

/**
 * The ringing alarm's screen: its label, time and, for an early wake, the reason; Snooze and
 * Dismiss. It closes when the alarm times out.
 */
public class AlarmAlertActivity extends Activity {
    /**
     * Indexed by the early_wake_reason extra; entry 0, time reached, is also used when the extra
     * is absent or out of range.
     */
    private static final int[] REASONS = { R.string.alarm_reason_time_reached, R.string.alarm_reason_deep_rising,
            R.string.alarm_reason_non_rem_to_rem_transition, R.string.alarm_reason_rem_to_non_rem_transition,
            R.string.alarm_reason_wake_on_wake };

    protected Alarm mAlarm;

    /**
     * Compares ids rather than objects, because the broadcast carries its own Alarm; a timeout for
     * some other alarm leaves this screen open.
     */
    private final BroadcastReceiver mTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Alarm alarm = intent.getParcelableExtra(Alarms.EXTRA_ALARM);
            if (alarm != null && alarm.id == mAlarm.id) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity needs this extra, since every later step reads mAlarm.
        mAlarm = getIntent().getParcelableExtra(Alarms.EXTRA_ALARM);
        setContentView(R.layout.activity_alarm_alert);
        ((TextView) findViewById(R.id.alertTitle)).setText(mAlarm.getLabelOrDefault(this));
        ((TextView) findViewById(R.id.alarm_alert_time)).setText(Alarms.formatTime(this, mAlarm));
        // Example: a reason of 2 shows the non-REM to REM text, while -1 or 7 falls back to index
        // 0.
        final int reason = getIntent().getIntExtra("early_wake_reason", 0);
        ((TextView) findViewById(R.id.alarm_reason)).setText(
                REASONS[reason >= 0 && reason < REASONS.length ? reason : 0]);
        findViewById(R.id.snooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });
        findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Registered here and removed only in onDestroy, so a timeout that arrives while the
        // screen is stopped still closes it.
        registerReceiver(mTimeoutReceiver, new IntentFilter("alarm_timeout"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mTimeoutReceiver);
        super.onDestroy();
    }

    /** Stops the sound, tells the app the alert is over and closes. */
    private void done() {
        // Stopping the service runs its onDestroy, which silences both sound and vibration.
        stopService(new Intent(this, AlarmKlaxon.class));
        AlarmAlertWakeLock.releaseCpuLock();
        sendBroadcast(new Intent(Alarms.ACTION_ALARM_DONE));
        finish();
    }

    private void snooze() {
        final long now = System.currentTimeMillis();
        // snoozeDuration is in minutes, so 9 gives now + 540000 ms.
        final long snoozeTime = now + mAlarm.snoozeDuration * 60000L;
        // Records the snooze and re-arms the next alert, which goes to the snooze if it comes
        // before every alarm's ring time.
        Alarms.saveSnoozeAlert(this, mAlarm.id, snoozeTime);

        ContentValues event = new ContentValues(2);
        event.put("alarm_snooze_timestamp", now);
        event.put("alarm_snooze_duration", mAlarm.snoozeDuration);
        getContentResolver().insert(ZeoContract.AlarmSnoozeEvent.CONTENT_URI, event);

        // The snooze notice replaces the ringing one; a tap on it cancels the snooze.
        PendingIntent cancel = PendingIntent.getBroadcast(this, mAlarm.id, new Intent("cancel_snooze"), 0);
        String label = mAlarm.getLabelOrDefault(this);
        // Uses the alarm id as the notification id, the same id that dismiss cancels.
        Notification n = new Notification(R.drawable.stat_notify_alarm, label, now);
        n.setLatestEventInfo(this, label, getString(R.string.alarm_notify_snooze_text,
                DateUtils.formatDateTime(this, snoozeTime, DateUtils.FORMAT_SHOW_TIME)), cancel);
        // AUTO_CANCEL removes the notice when it is tapped; ONGOING_EVENT keeps it from being
        // cleared along with other notifications.
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(mAlarm.id, n);

        Toast.makeText(this, getString(R.string.alarm_alert_snooze_set, mAlarm.snoozeDuration),
                Toast.LENGTH_LONG).show();
        done();
    }

    private void dismiss() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(mAlarm.id);
        done();
    }
}
