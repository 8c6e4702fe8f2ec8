/*
 * Carries a single time value in an eight-byte timespec field. The no-argument constructor stamps
 * the current wall-clock milliseconds for sending, while the other two read the value from a
 * buffer or a little-endian stream.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class TimeQueryMessage extends MessageContent {
    public static final int SIZE = 8;

    final long mCurrentTime;

    public TimeQueryMessage() {
        // Taken once at construction, so a message serialized later still carries its creation
        // time.
        mCurrentTime = System.currentTimeMillis();
    }
    public TimeQueryMessage(EnhancedByteBuffer in) {
        mCurrentTime = in.getTimespec();
    }

    public TimeQueryMessage(LittleEndianDataInputStream in) throws IOException {
        mCurrentTime = in.readTimespec();
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putTimespec(mCurrentTime);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" +
                "mCurrentTime=" + mCurrentTime +
                "]";
    }
}
