/*
 * Carries a wake-up window as three timestamps: when the message was sent, and the window's start
 * and end. Each is a four-byte utime, for twelve bytes in all. Incoming messages are parsed
 * without checks, while the value constructor shifts the times and rejects windows that end too
 * early, start after they end, or span over 40 whole minutes.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class WakeupWindowMessage extends MessageContent {
    public static final int SIZE = 12;

    final long mTimeMessageSent;
    final long mWindowBeginTime;
    final long mWindowEndTime;

    public WakeupWindowMessage(EnhancedByteBuffer in) {
        mTimeMessageSent = in.getUtime();
        mWindowBeginTime = in.getUtime();
        mWindowEndTime = in.getUtime();
    }

    public WakeupWindowMessage(LittleEndianDataInputStream in) throws IOException {
    	 mTimeMessageSent = in.readUtime();
         mWindowBeginTime = in.readUtime();
         mWindowEndTime = in.readUtime();
    }

    // All times are shifted by the given offset; the window may span at most 40 minutes.
    public WakeupWindowMessage( long timeBeforeMessageSent,long windowBeginTime,long windowEndTime) throws ZeoMessageException {
        mTimeMessageSent = System.currentTimeMillis() - timeBeforeMessageSent;
        mWindowBeginTime = windowBeginTime - timeBeforeMessageSent;
        mWindowEndTime   = windowEndTime   - timeBeforeMessageSent;
        // Integer division truncates to whole minutes, so 40 min 59 s (2,459,000 ms) gives 40 and
        // passes, while 41 minutes fails. A negative span passes this test.
        int duration = (int) ((mWindowEndTime-mWindowBeginTime)/ 60000);
        // A shifted end time of exactly zero skips this check.
        if (mWindowEndTime != 0x00000000 && mWindowEndTime <= mTimeMessageSent) {
            throw new ZeoMessageException("Window end time cannot be earlier than the time the message is sent.");
        }
        // A shifted begin of zero skips the ordering test, but the 40-minute limit still applies.
        if( ( mWindowBeginTime != 0x00000000 && mWindowBeginTime > mWindowEndTime ) || duration > 40){
        	throw new ZeoMessageException("Alarm begin time is improper.");
        }
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putUtime(mTimeMessageSent);
        out.putUtime(mWindowBeginTime);
        out.putUtime(mWindowEndTime);
    }


    @Override
    public String toString() {
        return getClass().getName() + "[" +
                "mTimeMessageSent=" + mTimeMessageSent +
                ", mWindowBeginTime=" + mWindowBeginTime +
                ", mWindowEndTime=" + mWindowEndTime +
                "]";
    }
}
