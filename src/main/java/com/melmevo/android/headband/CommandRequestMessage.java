/*
 * Holds a 4-byte command message: one command code byte followed by three padding bytes. It can be
 * built from a code, or parsed from a buffer or stream, and serialize writes the same layout back.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class CommandRequestMessage extends MessageContent {

    public static final int SIZE = 4;

    public static final short ZEO_COMMAND_NONE = 0;
    public static final short ZEO_COMMAND_BLUETOOTH_LOCK = 1;
    public static final short ZEO_COMMAND_BLUETOOTH_UNLOCK = 2;
    public static final short ZEO_COMMAND_DEMO_MODE_OFF = 3;
    public static final short ZEO_COMMAND_DEMO_MODE_ON = 4;
    public static final short ZEO_COMMAND_FACTORY_RESET = 5;
    public static final short ZEO_COMMAND_QUERY_STATE = 6;
    public static final short ZEO_COMMAND_RESET_SENSOR_USE = 7;
    public static final short ZEO_COMMAND_SLEEP_SEND = 8;
    public static final short ZEO_COMMAND_SLEEP_START = 9;
    public static final short ZEO_COMMAND_SLEEP_STOP = 10;
    public static final short ZEO_COMMAND_NMAX = 11;
    public static final short ZEO_COMMAND_REBOOT = 100;

    private final short mCommand;

    public CommandRequestMessage(short command) {
        // Codes from ZEO_COMMAND_NMAX upward are replaced by ZEO_COMMAND_NONE, except REBOOT: 12
        // becomes 0, while 100 is kept.
        if (command >= ZEO_COMMAND_NMAX && command != ZEO_COMMAND_REBOOT) {
            mCommand = ZEO_COMMAND_NONE;
        } else {
            mCommand = command;
        }
    }

    public CommandRequestMessage(EnhancedByteBuffer in) {
        // The parsing constructors store the byte without the range check that the short
        // constructor applies.
        mCommand = in.getUint8();
        in.getPadding(3);
    }

    public CommandRequestMessage(LittleEndianDataInputStream in) throws IOException {
        mCommand = in.readUint8();
        in.skipBytes(3);
    }

    @Override
    public int getSize() {
        // Matches what serialize writes: one command byte plus three padding bytes.
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putUint8(mCommand);
        out.putPadding(3);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mCommand=" + mCommand + "]";
    }
}
