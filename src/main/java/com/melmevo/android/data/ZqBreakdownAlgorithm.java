package com.melmevo.android.data;

/**
 * Represents the Zq breakdown algorithm, which is a user-friendly breakdown of the ZQ score
 * It has five score cards:
 *      Total ZZZs    Awakenings    Time in REM    Time in Deep   Time Awake
 * that each are a subset of the ZQ score.  These subscores have no quantitative meaning beyond
 * their corresponding ZQ subscore.
 */
public class ZqBreakdownAlgorithm {
    /*
     * mZqTotalZ = round(8.5 * hours-asleep)
     * mZqTimeInRem = round(4.25 * hours-REM)
     * mZqTimeInDeep = round(12.75 * hours-Deep)
     * mZqTimeInWake = round(-4.25 * hours-Awake)
     * mZqAwakenings = round(-0.5666 * times-awake)
     */

    private int mZqTotalZ;
    private final int mZqTimeInRem;
    private final int mZqTimeInDeep;
    private final int mZqTimeInWake;
    private final int mZqAwakenings;

    /**
     * Takes Zq inputs and breaks them down into subscores as described above
     * @param actualZq the exact ZQ score to be matched with the subscores
     * @param totalZ total epochs of sleep
     * @param timeInRem total epochs of REM sleep
     * @param timeInDeep total epochs of deep sleep
     * @param timeInWake total epochs of wake during the night
     * @param awakenings total times spent awake during the night
     */
    public ZqBreakdownAlgorithm(int actualZq, int totalZ, int timeInRem, int timeInDeep,
                                int timeInWake, int awakenings) {
        //Multiply the # of hours (converted to double) by the weight of hours in the score card
        mZqTotalZ = (int)Math.round(8.5 * epochsToHours(totalZ));
        mZqTimeInRem = (int)Math.round(4.25 * epochsToHours(timeInRem));
        mZqTimeInDeep = (int)Math.round(12.75 * epochsToHours(timeInDeep));
        // Math.round rounds halves upward, so a raw -0.5 becomes 0, not -1.
        mZqTimeInWake = (int)Math.round(-4.25 * epochsToHours(timeInWake));
        //Each awakening lowers the score by 170/300 of a point
        mZqAwakenings = (int)Math.round(-170/300.0 * awakenings);

        //Compare sum with actual zq score, and add the difference to mZqTotalZ, the
        //highest-weighted subscore
        int zqSum = mZqTotalZ + mZqTimeInRem + mZqTimeInDeep + mZqTimeInWake + mZqAwakenings;
        // Rounding each subscore separately can leave their sum off actualZq. Folding the gap into
        // mZqTotalZ makes the five always add up to actualZq. For example, 900, 240, 120 and 60
        // epochs with 3 awakenings round to 64, 9, 13, -2 and -2, which sum to 82. With actualZq
        // 90, total Z becomes 72.
        if (zqSum != actualZq) {
            mZqTotalZ += (actualZq - zqSum);
        }
    }

    /**
     * Uses 120 epochs per hour, so 960 epochs is 8.0 hours.
     */
    private double epochsToHours(int epochs) {
        return epochs/(30.0 * 4);
    }

    public int getTotalZScore() {
        return mZqTotalZ;
    }

    public int getTimeInRemScore() {
        return mZqTimeInRem;
    }

    public int getTimeInDeepScore() {
        return mZqTimeInDeep;
    }

    public int getTimeInWakeScore() {
        return mZqTimeInWake;
    }

    public int getAwakeningsScore() {
        return mZqAwakenings;
    }
}
