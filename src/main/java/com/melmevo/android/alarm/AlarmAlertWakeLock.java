/*
 * Keeps one process-wide partial wake lock, taken when an alarm rings and released by the alert
 * screen when it closes; an acquire while the lock is held does nothing, and so does a release
 * with nothing held.
 */
package com.melmevo.android.alarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the CPU awake from the moment an alarm rings until its alert is snoozed or dismissed.
 */
public class AlarmAlertWakeLock {
    private static PowerManager.WakeLock sCpuWakeLock;

    private AlarmAlertWakeLock() {
    }

    public static synchronized void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "melmevo:alarm");
        sCpuWakeLock.acquire();
    }

    public static synchronized void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            // Cleared so that the next acquire creates a new lock.
            sCpuWakeLock = null;
        }
    }
}
