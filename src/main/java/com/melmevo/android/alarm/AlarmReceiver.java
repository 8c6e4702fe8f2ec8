package com.melmevo.android.alarm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melmevo.android.Log;
import com.melmevo.android.R;
import com.melmevo.android.data.ZeoContract;

/**
 * Glue class: connects AlarmAlert IntentReceiver to AlarmAlert
 * activity.  Passes through the alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Thirty minutes, in milliseconds (30 * 60 * 1000 = 1,800,000).
     */
    private static final int STALE_WINDOW = 30 * 60 * 1000;

    /**
     * If the alarm is older than STALE_WINDOW, ignore.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            Log.w("Alarm receiver sent intent without action.");
            return;
        }
        long now = System.currentTimeMillis();
        if ("alarm_timeout".equals(action)) {
            // A missing alarm extra only skips the notification update; the timeout event is still
            // recorded and the next alert scheduled.
            updateNotification(context,
                    (Alarm) intent.getParcelableExtra("intent.extra.alarm"),
                    intent.getIntExtra("extra_timeout_minutes", -1));
            int timeoutMinutes = intent.getIntExtra("extra_timeout_minutes", -1);
            ContentValues contentValues = new ContentValues(2);
            contentValues.put("alarm_timeout_timestamp", now);
            // Stored in milliseconds. When the extra is missing, the default -1 becomes -60000.
            contentValues.put("alarm_timeout_duration", 60 * 1000 * timeoutMinutes);
            context.getContentResolver().insert(ZeoContract.AlarmTimeoutEvent.CONTENT_URI, contentValues);
            Alarms.readyNextAlert(context);
        } else if ("cancel_snooze".equals(action)) {
            Alarms.saveSnoozeAlert(context, -1, -1L);
        } else if ("com.melmevo.android.alarm.action.ALARM_ALERT".equals(action)
                || "com.melmevo.android.alarm.action.ALARM_EARLY_WAKE".equals(action)) {
            Alarm alarm = null;
            if ("com.melmevo.android.alarm.action.ALARM_ALERT".equals(action)) {
                alarm = Alarm.alarmFromByteArrayExtra(intent);
            } else if ("com.melmevo.android.alarm.action.ALARM_EARLY_WAKE".equals(action)) {
                alarm = intent.getParcelableExtra("intent.extra.alarm");
                Log.d("Recovered early wake alarm: " + alarm);
            }

            // The next alert is still scheduled so that a bad intent does not stop later alarms.
            if (alarm == null) {
                Log.wtf("Failed to parse the alarm from the intent");
                Alarms.readyNextAlert(context); // Try to recover
                return;
            }

            // Disable this snoozed alarm
            Alarms.disableSnoozeAlert(context, alarm.id);

            Log.v("Received alarm set for " + Log.formatTime(alarm.timestamp));

            // Skip if alarm is stale
            if (now > alarm.timestamp + STALE_WINDOW) {
                Log.v("Ignoring stale alarm");
            } else {
                // Keep the CPU alive
                AlarmAlertWakeLock.acquireCpuWakeLock(context);

                // toContentValues has no _ID, so the row is chosen by the selection argument.
                alarm.lastAlertTimestamp = now;
                context.getContentResolver().update(Alarm.CONTENT_URI, alarm.toContentValues(), Alarm._ID + "=?", new String[]{alarm.id + ""});

                ContentValues contentValues = new ContentValues(2);
                // The event records the actual ring time, not the scheduled one.
                contentValues.put("alarm_timestamp", now);
                if ("com.melmevo.android.alarm.action.ALARM_ALERT".equals(action)) {
                    // A regular alert records no reason. An early wake takes its reason from the
                    // intent extra, or -1 when absent.
                    contentValues.put("alarm_ring_reason", ZeoContract.AlarmAlertEvent.ALARM_REASON_NONE);
                } else if ("com.melmevo.android.alarm.action.ALARM_EARLY_WAKE".equals(action)) {
                    contentValues.put("alarm_ring_reason", intent.getIntExtra("early_wake_reason", -1));
                }
                // Only a ZeoMusic URI yields a tone id. A silent alarm (null audio) or an outside
                // URI records 7.
                if (alarm.audio != null && ZeoMusic.CONTENT_AUTHORITY.equals(alarm.audio.getAuthority())) {
                    contentValues.put("wake_tone", ContentUris.parseId(alarm.audio));
                } else {
                    contentValues.put("wake_tone", 7);
                }
                contentValues.put("smart_wake", alarm.smartWake);
                contentValues.put("wake_window", alarm.wakeWindow);
                context.getContentResolver().insert(ZeoContract.AlarmAlertEvent.CONTENT_URI, contentValues);

                // Close dialogs and window shade
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeDialogs);

                // Decide which activity to start based on the state of the keyguard
                Class<?> c = AlarmAlertActivity.class;
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                // When the keyguard is locked, the full screen activity is used instead.
                if (km.inKeyguardRestrictedInputMode()) {
                    // Use the full screen activity for security.
                    c = AlarmAlertFullScreenActivity.class;
                }

                // Play the alarm sound
                Intent playAlarm = new Intent("com.melmevo.android.alarm.action.ALARM_ALERT");
                playAlarm.setClass(context, AlarmKlaxon.class);
                playAlarm.putExtra("intent.extra.alarm", alarm);
                context.startService(playAlarm);

                // Trigger a notification that, when clicked, will show the alarm alert dialog. No need to
                // check for fullscreen since this will always be launched from a user action.
                Intent notify = new Intent(context, AlarmAlertActivity.class);
                notify.putExtra("intent.extra.alarm", alarm);
                // The request code and the notification id are both alarm.id, so each alarm has
                // its own notification, and updateNotification replaces it. With flags 0, an
                // existing PendingIntent for the same request code is reused with its earlier
                // extras.
                PendingIntent pendingNotify = PendingIntent.getActivity(context, alarm.id, notify, 0);

                // Use the alarm's label or the default label as the ticker text and main text of the
                // notification.
                String label = alarm.getLabelOrDefault(context);
                Notification n = new Notification(R.drawable.stat_notify_alarm, label, alarm.timestamp);
                n.setLatestEventInfo(context, label, context.getString(R.string.alarm_notify_text), pendingNotify);
                n.flags |= Notification.FLAG_SHOW_LIGHTS
                        | Notification.FLAG_ONGOING_EVENT;
                n.defaults |= Notification.DEFAULT_LIGHTS;

                // Send the intent that shows the Alert UI
                Intent alarmAlert = new Intent(context, c);
                alarmAlert.putExtra("intent.extra.alarm", alarm);
                alarmAlert.putExtra("early_wake_reason", intent.getIntExtra("early_wake_reason", 0));
                // NEW_TASK is required to start an activity from a receiver's context.
                alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(alarmAlert);

                // Raise the notification
                NotificationManager nm = getNotificationManager(context);
                nm.notify(alarm.id, n);
                // Setup the next alarm
                if ("com.melmevo.android.alarm.action.ALARM_EARLY_WAKE".equals(action)) {
                    Alarms.resetSmartWakeAlarm(context, alarm);
                } else {
                    Alarms.resetAlarm(context, alarm);
                }
                Alarms.readyNextAlert(context);
            }

        // Shouldn't get here
        } else {
            Log.w("Unknown intent encountered in alarm receiver.");
        }
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void updateNotification(Context context, Alarm alarm, int timeoutMinutes) {
        NotificationManager nm = getNotificationManager(context);

        // Without an alarm there is nothing to update.
        if (alarm == null) {
            Log.v("Cannot update notification for killer callback");
            return;
        }

        // Launch SetAlarm when clicked.
        Intent viewAlarm = new Intent(context, SetAlarmActivity.class);
        viewAlarm.putExtra("alarm_id", alarm.id);
        // Uses alarm.id as the request code, the same as the alert's notification intent.
        PendingIntent intent = PendingIntent.getActivity(context, alarm.id, viewAlarm, 0);

        // Update the notification to indicate that the alert has been silenced.
        String label = alarm.getLabelOrDefault(context);
        Notification n = new Notification(R.drawable.stat_notify_alarm, label, alarm.timestamp);
        n.setLatestEventInfo(context, label, context.getString(R.string.alarm_alert_alert_silenced, timeoutMinutes), intent);
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Removes the ongoing alert notification before posting the silenced one under the same
        // id. That one is not ongoing and clears when tapped.
        nm.cancel(alarm.id);
        nm.notify(alarm.id, n);
    }
}
