/*
 * Carries one LED on/off flag in a four-byte message: a one-byte boolean followed by three padding
 * bytes, which both parsers skip and serialize writes back.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class TestLedMessage extends MessageContent {
    public static final int SIZE = 4;

    final boolean mLedOn;
    public TestLedMessage(EnhancedByteBuffer in) {
        mLedOn = in.getBoolean();
        in.getPadding(3);
    }
    public TestLedMessage(LittleEndianDataInputStream in) throws IOException {
        mLedOn = in.readBoolean();
        in.skipBytes(3);
    }

    /**
     * Builds an outgoing message with the given LED state.
     */
    public TestLedMessage(boolean value) {
        mLedOn = value;
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putBoolean(mLedOn);
        out.putPadding(3);
    }

}
