/*
 * Codes for the sleep algorithm's modes and for sleep stages, plus tests that class a stage code
 * as sleep or as wake.
 */
package com.melmevo.zeo.constants;

public final class SleepCommon {
    // States
    public static final int SLEEP_ALGORITHM_MODE_IDLE = 0;
    public static final int SLEEP_ALGORITHM_MODE_TENTATIVE_ACTIVE = 1;
    public static final int SLEEP_ALGORITHM_MODE_ACTIVE = 2;
    public static final int SLEEP_ALGORITHM_MODE_TENTATIVE_IDLE = 3;

    public static final int SLEEP_ALGORITHM_NMAX = 4;

    /** 5 sleep stages, 1 Wake, 3 Sleep stages and 1 Light-to-deep state. */
    public static final int NUM_SLEEP_STAGES = 5;

    /**
     * NUM_SLEEP_STAGES counts the five stages from wake to light-to-deep, not undefined; no stage
     * uses the value 5.
     */
    public static final byte SLEEP_STAGE_UNDEFINED = 0;
    public static final byte SLEEP_STAGE_WAKE = 1;
    public static final byte SLEEP_STAGE_REM = 2;
    public static final byte SLEEP_STAGE_LIGHT = 3;
    public static final byte SLEEP_STAGE_DEEP = 4;
    public static final byte SLEEP_STAGE_LIGHT_TO_DEEP = 6;

    /**
     * True for REM, light, deep and light-to-deep; undefined, wake and any other byte give false.
     */
    public static boolean isScoreSleep(byte score) {
        return ((score == SleepCommon.SLEEP_STAGE_REM) ||
                (score == SleepCommon.SLEEP_STAGE_LIGHT) ||
                (score == SleepCommon.SLEEP_STAGE_DEEP) ||
                (score == SleepCommon.SLEEP_STAGE_LIGHT_TO_DEEP));
    }

    public static boolean isScoreWake(byte score) {
        return (score == SleepCommon.SLEEP_STAGE_WAKE);
    }

    private SleepCommon() {
        // prevent instantiation
    }
}
