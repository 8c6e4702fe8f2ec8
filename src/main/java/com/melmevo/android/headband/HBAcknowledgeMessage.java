/*
 * Holds a 4-byte acknowledgement: a previous sequence number in the first byte and three padding
 * bytes. It is parsed from a buffer or stream, and serialize writes the same layout back.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class HBAcknowledgeMessage extends MessageContent {

    public static final int SIZE = 4;

    private final short mPreviousSequenceNumber;

    public HBAcknowledgeMessage(EnhancedByteBuffer in) {
        mPreviousSequenceNumber = in.getUint8();
        in.getPadding(3);
    }

    public HBAcknowledgeMessage(LittleEndianDataInputStream in) throws IOException {
        mPreviousSequenceNumber = in.readUint8();
        in.skipBytes(3);
    }

    @Override
    public int getSize() {
        // Equals the one sequence byte plus the three padding bytes written by serialize.
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putUint8(mPreviousSequenceNumber);
        out.putPadding(3);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mPreviousSequenceNumber=" + mPreviousSequenceNumber + "]";
    }

}
