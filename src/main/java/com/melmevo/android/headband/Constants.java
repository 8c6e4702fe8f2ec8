/*
 * Holds the alarm mode codes 0 to 4, with ZEO_ALARM_NMAX as their count, and the fixed character
 * width of the assert function name field that HBStartingMessage reads.
 */
package com.melmevo.android.headband;

public final class Constants {

    public static final int ZEO_ALARM_NONE = 0;

    public static final int ZEO_ALARM_DEEP_RISING = 1;

    public static final int ZEO_ALARM_NREM_TO_REM_TRANSITION = 2;

    public static final int ZEO_ALARM_REM_TO_NREM_TRANSITION = 3;

    public static final int ZEO_ALARM_WAKE_ON_WAKE = 4;

    public static final int ZEO_ALARM_NMAX = 5;

    public static final int ASSERT_FUNC_NAME_NCHARS = 20;

    private Constants() {
        // Not instantiable
    }
}
