/*
 * Carries a wake-up reason code in a four-byte message. The code is one unsigned byte, held as
 * short so 0 to 255 stay non-negative, followed by three padding bytes that the parsers skip and
 * serialize writes back.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class WakeupNotifyMessage extends MessageContent {
    public static final int SIZE = 4;

    final short mWakeupReason;
    public WakeupNotifyMessage(EnhancedByteBuffer in) {
        mWakeupReason = in.getUint8();
        in.getPadding(3);
    }

    public WakeupNotifyMessage(LittleEndianDataInputStream in) throws IOException {
    	mWakeupReason = in.readUint8();
        in.skipBytes(3);
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putUint8(mWakeupReason);
        out.putPadding(3);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" +
                "mWakeupReason=" + mWakeupReason +
                "]";
    }
}
