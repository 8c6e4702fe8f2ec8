/*
 * Carries a twelve-byte time report: an eight-byte timespec, an offset flag, a sign flag, a
 * one-byte query sequence number and one padding byte. The time field holds either an absolute
 * clock reading or, when the offset flag is set, the magnitude of a difference whose sign is kept
 * in a separate flag.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;
import java.util.Date;

public class TimeReportMessage extends MessageContent {
    public static final int SIZE = 12;

    final long mCurrentTime;
    final boolean mIsAnOffset;
    final boolean mOffsetIsNegative;
    final short mQuerySequenceNumber;

    /**
     * Absolute report: current wall-clock milliseconds, echoing the query's sequence number.
     */
    public TimeReportMessage(short timeQuerySequenceNumber) {
        mCurrentTime = System.currentTimeMillis();
        mIsAnOffset = false;
        mOffsetIsNegative = false;
        mQuerySequenceNumber = timeQuerySequenceNumber;
    }

    /**
     * Offset report with a caller-supplied magnitude and sign; the sequence number is fixed at
     * zero.
     */
    public TimeReportMessage(long timeDelta, boolean isOffsetNegative) {
        mCurrentTime = timeDelta;
        mIsAnOffset = true;
        mOffsetIsNegative = isOffsetNegative;
        mQuerySequenceNumber = 0;
    }

    // Reports the difference between now and the query time as an offset.
    public TimeReportMessage(short timeQuerySequenceNumber, Date timeQueryDate) {
        mQuerySequenceNumber = timeQuerySequenceNumber;
        long currentTime = System.currentTimeMillis();
        long queryTime = timeQueryDate.getTime();
        // For example, with now at 10,000 ms and the query at 12,500 ms, delta is -2,500, so 2,500
        // is stored with the negative flag set. Equal times give 0 with the flag clear.
        long delta = currentTime - queryTime;
        mCurrentTime = Math.abs(delta);
        mIsAnOffset = true;
        mOffsetIsNegative = delta < 0;
    }
    public TimeReportMessage(EnhancedByteBuffer in) {
        mCurrentTime = in.getTimespec();
        mIsAnOffset = in.getBoolean();
        mOffsetIsNegative = in.getBoolean();
        // The sequence number is one unsigned byte; one padding byte then completes the twelve.
        mQuerySequenceNumber = in.getUint8();
        in.getPadding(1);
    }
    public TimeReportMessage(LittleEndianDataInputStream in) throws IOException {
    	mCurrentTime = in.readTimespec();
        mIsAnOffset = in.readBoolean();
        mOffsetIsNegative = in.readBoolean();
        mQuerySequenceNumber = in.readUint8();
        in.skipBytes(1);
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putTimespec(mCurrentTime);
        out.putBoolean(mIsAnOffset);
        out.putBoolean(mOffsetIsNegative);
        out.putUint8(mQuerySequenceNumber);
        out.putPadding(1);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" +
                "mCurrentTime=" + mCurrentTime +
                ", mIsAnOffset=" + mIsAnOffset +
                ", mOffsetIsNegative=" + mOffsetIsNegative +
                ", mQuerySequenceNumber=" + mQuerySequenceNumber +
                "]";
    }


}
