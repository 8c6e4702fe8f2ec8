package com.melmevo.android;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.melmevo.android.alarm.Alarm;

/** Waits for work that the app does on its own threads, and stores what several tests start from. */
public final class TestUtil {
    private TestUtil() {
    }

    /**
     * The next service start, among those the app made, that goes to the named class (when not null)
     * with the named action (when not null); null when there is none.
     */
    public static Intent nextStartedService(Application app, Class<?> service, String action) {
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if ((service == null || service.getName().equals(started.getComponent().getClassName()))
                    && (action == null || action.equals(started.getAction()))) {
                return started;
            }
        }
        return null;
    }

    /** The next activity start, among those the app made, that goes to the named class; null when there is none. */
    public static Intent nextStartedActivity(Application app, Class<?> activity) {
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && activity.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Stores a 6:30 alarm due at the given time; its values, for an update. */
    public static ContentValues insertAlarm(Application app, long timestamp, boolean enabled) {
        ContentValues alarm = new ContentValues();
        alarm.put("alarm_hour", 6);
        alarm.put("alarm_minute", 30);
        alarm.put("alarm_vibrate", false);
        alarm.put("alarm_enabled", enabled);
        alarm.put("alarm_timestamp", timestamp);
        app.getContentResolver().insert(Alarm.CONTENT_URI, alarm);
        return alarm;
    }

    /** Runs the step and the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> step) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (step.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
