/*
 * Routes every app log call through one level filter before it reaches android.util.Log. Each v,
 * d, i, w and e overload goes to println, which drops anything below sMinLevel, appends the
 * throwable's stack trace and writes with the given tag or the default one. sMinLevel starts at
 * VERBOSE, so everything is written until determineLogLevel runs, and that call settles the level
 * once per process from the debuggable flag. wtf skips the filter.
 */
package com.melmevo.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's logging: hands on to {@link android.util.Log}, dropping messages below the minimum level.
 */
public final class Log {

    /** Tag of the one-argument calls. */
    private static final String TAG = "MelmeVo";

    /**
     * Compared with the android.util.Log priority constants, which rise from VERBOSE to ERROR;
     * starting at VERBOSE lets every message through until determineLogLevel runs.
     */
    private static int sMinLevel = android.util.Log.VERBOSE;
    /**
     * Read and set only under the class lock in determineLogLevel, so a later call with another
     * context keeps the first decision.
     */
    private static boolean sLevelDetermined = false;

    private Log() {
    }

    /**
     * Sets the minimum level once: everything for a debuggable build, information and above otherwise.
     */
    public static synchronized void determineLogLevel(Context context, Class<?> caller) {
        if (sLevelDetermined) {
            return;
        }
        sLevelDetermined = true;
        final boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sMinLevel = debuggable ? android.util.Log.VERBOSE : android.util.Log.INFO;
        // Logged at INFO, which passes the filter either way; the number printed is the
        // android.util.Log constant, for example 4 for INFO.
        i(caller.getSimpleName(), "Log level set to " + sMinLevel);
    }

    /** The given time as a readable local date and time. */
    public static String formatTime(long millis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits and fields in the same form whatever the phone's language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(millis));
    }

    /**
     * Returns 0 for a dropped message, otherwise what android.util.Log.println returns; for
     * example, with sMinLevel at INFO (4), a DEBUG (3) call is dropped.
     */
    private static int println(int level, String tag, String msg, Throwable tr) {
        if (level < sMinLevel) {
            return 0;
        }
        // The stack trace goes on its own line after the message text.
        if (tr != null) {
            msg = msg + '\n' + android.util.Log.getStackTraceString(tr);
        }
        return android.util.Log.println(level, tag, msg);
    }

    public static int v(String msg) {
        return println(android.util.Log.VERBOSE, TAG, msg, null);
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(android.util.Log.VERBOSE, tag, msg, tr);
    }

    public static int d(String msg) {
        return println(android.util.Log.DEBUG, TAG, msg, null);
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg, null);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(android.util.Log.INFO, tag, msg, tr);
    }

    public static int w(String msg) {
        return println(android.util.Log.WARN, TAG, msg, null);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(android.util.Log.WARN, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ERROR, tag, msg, tr);
    }

    /**
     * Goes straight to android.util.Log.wtf, so it is written whatever the minimum level.
     */
    public static int wtf(String msg) {
        return android.util.Log.wtf(TAG, msg);
    }
}
