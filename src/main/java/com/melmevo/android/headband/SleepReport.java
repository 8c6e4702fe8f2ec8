/*
 * Holds one night's sleep summary, either read from or written to a fixed binary layout, and maps
 * it to named database columns. The two parsing constructors and serialize must walk the fields in
 * exactly the same order with the same padding widths. The nested accumulators and both hypnograms
 * advance the same buffer or stream at their fixed spots in that order. A parsed report can
 * therefore be serialized back field for field, and toContentValues flattens it, including the
 * hypnogram arrays and their counts, into one row for storage.
 */
package com.melmevo.android.headband;

import android.content.ContentValues;

import com.melmevo.android.data.ZeoContract;
import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class SleepReport {
    /**
     * Battery voltage status codes 0 through 4; the raw voltage byte read into mVoltageBattery is
     * not checked against them here.
     */
    public static final int VOLTAGE_NONE = 0;
    public static final int VOLTAGE_CHARGED = 1;
    public static final int VOLTAGE_CHARGING = 2;
    public static final int VOLTAGE_ON_BATTERY = 3;
    public static final int VOLTAGE_TOO_LOW = 4;

    final long mDisplayHypnogramStartTime;
    final int mAwakenings;
    final int mTimeInDeep;
    final int mTimeInLight;
    final int mTimeInRem;
    final int mTimeInWake;
    final int mTimeToZ;
    final int mTotalZ;
    final int mZqScore;
    final boolean mSleepValid;
    final boolean mValidForHistory;
    /**
     * Unsigned 8-bit value widened to short, so 0 to 255 stays non-negative.
     */
    final short mVoltageBattery;
    final boolean mUserInitiated;
    final SleepDataAccumulators mAccumulators;
    final int mCountToZ;
    final long mEndOfNight;
    final DisplayHypnogram mDisplayHypnogram;
    final boolean mInsufficientData;
    final long mInsufficientDataStartTime;
    final int mLightChangedToDeep;
    /**
     * The only non-final field, so it can be reassigned after construction.
     */
    long mStartOfNight;
    final boolean mValid;
    final BaseHypnogram mBaseHypnogram;

    /**
     * Parses a report from a buffer positioned at its first byte. Each uint16 lands in an int so
     * values up to 65535 stay positive. The nested constructors consume their own blocks from the
     * same buffer, so no read may be reordered or skipped without breaking every field after it.
     */
    public SleepReport(EnhancedByteBuffer in) throws ZeoDataParseException {
        mDisplayHypnogramStartTime = in.getUtime();
        mAwakenings = in.getUint16();
        mTimeInDeep = in.getUint16();
        mTimeInLight = in.getUint16();
        mTimeInRem = in.getUint16();
        mTimeInWake = in.getUint16();
        mTimeToZ = in.getUint16();
        mTotalZ = in.getUint16();
        mZqScore = in.getUint16();
        mSleepValid = in.getBoolean();
        mValidForHistory = in.getBoolean();
        mVoltageBattery = in.getUint8();
        mUserInitiated = in.getBoolean();
        mAccumulators = new SleepDataAccumulators(in);
        mCountToZ = in.getUint16();
        // Two padding bytes fill the 16-bit count out to a four-byte slot; skipping them keeps the
        // end-of-night time at the offset serialize writes it to.
        in.getPadding(2);
        mEndOfNight = in.getUtime();
        mDisplayHypnogram = new DisplayHypnogram(in);
        mInsufficientData = in.getBoolean();
        // The one-byte flag plus three padding bytes make a four-byte slot, as in the other
        // flag-then-pad steps below.
        in.getPadding(3);
        mInsufficientDataStartTime = in.getUtime();
        mLightChangedToDeep = in.getUint16();
        in.getPadding(2);
        mStartOfNight = in.getUtime();
        mValid = in.getBoolean();
        in.getPadding(3);
        mBaseHypnogram = new BaseHypnogram(in);
    }
    /**
     * Same field sequence as the buffer constructor, read from a little-endian stream, with
     * skipBytes doing the work of getPadding, so the two constructors must change together. A
     * short or failed read surfaces as IOException.
     */
    public SleepReport(LittleEndianDataInputStream in) throws ZeoDataParseException, IOException {
    	mDisplayHypnogramStartTime = in.readUtime();
        mAwakenings = in.readUint16();
        mTimeInDeep = in.readUint16();
        mTimeInLight = in.readUint16();
        mTimeInRem = in.readUint16();
        mTimeInWake = in.readUint16();
        mTimeToZ = in.readUint16();
        mTotalZ = in.readUint16();
        mZqScore = in.readUint16();
        mSleepValid = in.readBoolean();
        mValidForHistory = in.readBoolean();
        mVoltageBattery = in.readUint8();
        mUserInitiated = in.readBoolean();
        mAccumulators = new SleepDataAccumulators(in);
        mCountToZ = in.readUint16();
        in.skipBytes(2);
        mEndOfNight = in.readUtime();
        mDisplayHypnogram = new DisplayHypnogram(in);
        mInsufficientData = in.readBoolean();
        in.skipBytes(3);
        mInsufficientDataStartTime = in.readUtime();
        mLightChangedToDeep = in.readUint16();
        in.skipBytes(2);
        mStartOfNight = in.readUtime();
        mValid = in.readBoolean();
        in.skipBytes(3);
        mBaseHypnogram = new BaseHypnogram(in);
    }
    
    /**
     * Builds a report from known values without validation; the nested accumulator and hypnogram
     * objects are stored by reference.
     */
    public SleepReport(long displayHypnogramStartTime, int awakenings, int timeInDeep,
    		           int timeInLight, int timeInRem, int timeInWake, int timeToZ, 
    		           int totalZ,int zqScore,boolean sleepValid,boolean validForHistory, 
    		           short voltageBattery, boolean userInitiated, 
    		           SleepDataAccumulators accumulators, int countToZ, 
    		           long endOfNight, DisplayHypnogram displayHypnogram, 
    		           boolean insufficientData, long insufficientDataStartTime,
    		           int lightChangedToDeep, long startOfNight,boolean valid,
    		           BaseHypnogram baseHypnogram) {
    	mDisplayHypnogramStartTime=displayHypnogramStartTime;
    	mAwakenings=awakenings;
    	mTimeInDeep=timeInDeep;
    	mTimeInLight=timeInLight;
    	mTimeInRem=timeInRem;
    	mTimeInWake=timeInWake;
    	mTimeToZ=timeToZ;
    	mTotalZ=totalZ;
    	mZqScore=zqScore;
    	mSleepValid=sleepValid;
    	mValidForHistory=validForHistory;
    	mVoltageBattery=voltageBattery;
    	mUserInitiated=userInitiated;
    	mAccumulators=accumulators;
    	mCountToZ=countToZ;
    	mEndOfNight=endOfNight;
    	mDisplayHypnogram=displayHypnogram;
    	mInsufficientData=insufficientData;
    	mInsufficientDataStartTime=insufficientDataStartTime;
    	mLightChangedToDeep=lightChangedToDeep;
    	mStartOfNight=startOfNight;
    	mValid=valid;
    	mBaseHypnogram=baseHypnogram;
    }

    /**
     * These return the held nested objects themselves, not copies.
     */
    public BaseHypnogram getBaseHypnogram() { return mBaseHypnogram; }
    public DisplayHypnogram getDisplayHypnogram() { return mDisplayHypnogram; }
    public SleepDataAccumulators getSleepDataAccumulators() { return mAccumulators; }

    /**
     * Writes in exactly the parse order with the same padding widths (2, 3, 2 and 3 bytes), so
     * either constructor can read the output back into the same field values.
     */
    public void serialize(EnhancedByteBuffer out) {
        out.putUtime(mDisplayHypnogramStartTime);
        out.putUint16(mAwakenings);
        out.putUint16(mTimeInDeep);
        out.putUint16(mTimeInLight);
        out.putUint16(mTimeInRem);
        out.putUint16(mTimeInWake);
        out.putUint16(mTimeToZ);
        out.putUint16(mTotalZ);
        out.putUint16(mZqScore);
        out.putBoolean(mSleepValid);
        out.putBoolean(mValidForHistory);
        out.putUint8(mVoltageBattery);
        out.putBoolean(mUserInitiated);
        mAccumulators.serialize(out);
        out.putUint16(mCountToZ);
        out.putPadding(2);
        out.putUtime(mEndOfNight);
        mDisplayHypnogram.serialize(out);
        out.putBoolean(mInsufficientData);
        out.putPadding(3);
        out.putUtime(mInsufficientDataStartTime);
        out.putUint16(mLightChangedToDeep);
        out.putPadding(2);
        out.putUtime(mStartOfNight);
        out.putBoolean(mValid);
        out.putPadding(3);
        mBaseHypnogram.serialize(out);
    }

    /**
     * Builds a storage row. mStartOfNight goes to the start_of_night_orig column, and
     * mUserInitiated and mCountToZ get no column. created_on and updated_on are both read from the
     * wall clock at call time, uploaded_on starts at the never-uploaded marker, and source is set
     * to the primary-source constant.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("awakenings", mAwakenings);
        // Each hypnogram contributes two columns: its raw array and its count.
        values.put("base_hypnogram", mBaseHypnogram.mHypnogram);
        values.put("base_hypnogram_count", mBaseHypnogram.mCount);
        values.put("deep_sum", mAccumulators.mDeepSum);
        values.put("display_hypnogram", mDisplayHypnogram.mHypnogram);
        values.put("display_hypnogram_count", mDisplayHypnogram.mCount);
        values.put("display_hypnogram_start_time", mDisplayHypnogramStartTime);
        values.put("end_of_night", mEndOfNight);
        values.put("insufficient_data", mInsufficientData);
        values.put("insufficient_data_start_time", mInsufficientDataStartTime);
        values.put("light_changed_to_deep", mLightChangedToDeep);
        values.put("sleep_valid", mSleepValid);
        values.put("start_of_night_orig", mStartOfNight);
        values.put("time_in_deep", mTimeInDeep);
        values.put("time_in_light", mTimeInLight);
        values.put("time_in_rem", mTimeInRem);
        values.put("time_in_wake", mTimeInWake);
        values.put("time_to_z", mTimeToZ);
        values.put("total_z", mTotalZ);
        values.put("valid", mValid);
        values.put("valid_for_history", mValidForHistory);
        values.put("voltage_battery", mVoltageBattery);
        values.put("zq_score", mZqScore);
        values.put("created_on", System.currentTimeMillis());
        values.put("updated_on", System.currentTimeMillis());
        values.put("uploaded_on", ZeoContract.SleepRecord.UPLOADED_NEVER);
        values.put("source", ZeoContract.SleepRecord.SOURCE_PRIMARY);
        return values;
    }

    @Override
    public String toString() {
        // Only a subset of the fields is listed.
        return getClass().getName() + "[" +
                "mDisplayHypnogramStartTime=" + mDisplayHypnogramStartTime +
                ", mAwakenings=" + mAwakenings +
                ", mTimeInDeep=" + mTimeInDeep +
                ", mTimeInLight=" + mTimeInLight +
                ", mTimeInRem=" + mTimeInRem +
                ", mTimeInWake=" + mTimeInWake +
                ", mVoltageBattery=" + mVoltageBattery +
                ", mUserInitiated=" + mUserInitiated +
                ", ]";
    }
}
