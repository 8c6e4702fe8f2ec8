/*
 * Converts arrays of sleep-stage codes to and from a compact string that holds two stages per
 * character, high nibble first, using the codec's own 4-bit codes. Each stage packs to a non-zero
 * code (undefined and any unknown code become 3), so a zero low nibble in the last character can
 * only mean an unused half, and packedSleepStageCount relies on this to recover an odd count.
 * Light-to-deep packs as undefined and unpacks as undefined, so it is not kept through a round
 * trip.
 */
package com.melmevo.zeo.utility;

import com.melmevo.zeo.constants.SleepCommon;

import java.io.UnsupportedEncodingException;

public class HypnogramCodec {
    private HypnogramCodec() {
        // prevent instantiation
    }

    // Packed formats for sleep graph datatypes.
    private static final byte PACKED_NULL = 0;
    private static final byte PACKED_WAKE = 4;
    private static final byte PACKED_REM = 5;
    private static final byte PACKED_LIGHT = 6;
    private static final byte PACKED_DEEP = 7;
    
    /**
     * Undefined packs to 3 rather than 0, keeping 0 free to mark the empty half of the last byte.
     */
    private static final byte PACKED_UNDEFINED = 3;

    // Bitmasks for packing 2 sleep graph elements into 1 byte
    private static final byte LOW_NIBBLE_MASK = (byte)0xF;
    private static final byte HIGH_NIBBLE_MASK = (byte)0xF0;

    private static byte convertPackedToUnpacked(byte in) {
        int out;
        switch(in) {
        case PACKED_WAKE: out = SleepCommon.SLEEP_STAGE_WAKE; break;
        case PACKED_REM: out = SleepCommon.SLEEP_STAGE_REM; break;
        case PACKED_LIGHT: out = SleepCommon.SLEEP_STAGE_LIGHT; break;
        case PACKED_DEEP: out = SleepCommon.SLEEP_STAGE_DEEP; break;
        case PACKED_NULL: // fall through
        default: out = SleepCommon.SLEEP_STAGE_UNDEFINED;
        }
        return (byte)out;
    }

    private static byte convertUnpackedToPacked(byte in) {
        int out;
        switch(in) {
        case SleepCommon.SLEEP_STAGE_WAKE: out = PACKED_WAKE; break;
        case SleepCommon.SLEEP_STAGE_REM: out = PACKED_REM; break;
        case SleepCommon.SLEEP_STAGE_LIGHT: out = PACKED_LIGHT; break;
        case SleepCommon.SLEEP_STAGE_DEEP: out = PACKED_DEEP; break;
        case SleepCommon.SLEEP_STAGE_UNDEFINED: // fall through
        default: out = PACKED_UNDEFINED;
        }
        return (byte)out;
    }

    public static String pack(byte[] unpackedSleepStages) {
        // Rounds up: 5 stages take 3 bytes, and the last byte's low nibble stays 0.
        byte[] packed = new byte[(unpackedSleepStages.length + 1) / 2];
        for (int index = 0; index < unpackedSleepStages.length; index++) {
            byte value = convertUnpackedToPacked(unpackedSleepStages[index]);
            int nibble = index >> 1;
            byte mask;
            byte packedValue;
            if ((index & 1) == 1) {
                // low nibble
                packedValue = value;
                // Keeps the high nibble already written for the even index just before this one.
                mask = (byte)(packed[nibble] & (~LOW_NIBBLE_MASK));
            } else {
                // high nibble
                packedValue = (byte)(value << 4);
                mask = (byte)(packed[nibble] & LOW_NIBBLE_MASK);
            }
            packed[index >> 1] = (byte)(mask | packedValue);
        }
        try {
        	// Packed bytes range from 0x00 to 0x7F, so under US-ASCII each byte becomes one char
        	// of the same value, which unpack reads back with charAt.
        	return new String(packed, "US-ASCII");
        } catch (UnsupportedEncodingException ex) {
        	throw new RuntimeException(ex);
        }
    }

    /**
     * Compute how many sleep stages are included in a packed sleep data string.
     * This is tricky because trailing 0s mean one of two different things.
     * @return the number of sleep stages represented
     */
    public static int packedSleepStageCount(String packedString) {
        int bytes = packedString.length();
        if (bytes == 0)
            return 0;
        // Worked case: a last char of 0x56 counts as 2 stages, and 0x50 counts as 1.
        int lowNibbleOfLastByte = packedString.charAt(bytes - 1) & LOW_NIBBLE_MASK;
        if (lowNibbleOfLastByte != 0)
            return (bytes * 2);
        // an empty low nibble in the last byte means an odd number of stages
        return (bytes * 2) - 1;
    }

    public static byte[] unpack(String packedSleepStages) {
        int unpackedSize = packedSleepStageCount(packedSleepStages);
        byte[] unpacked = new byte[unpackedSize];
        for (int index = 0; index < unpackedSize; index++) {
            byte packedValue;
            int nibble = index >> 1;
            if ((index & 1) == 1) {
                // low nibble
                packedValue = (byte)(packedSleepStages.charAt(nibble) & LOW_NIBBLE_MASK);
            } else {
                // high nibble
                packedValue = (byte)((packedSleepStages.charAt(nibble) & HIGH_NIBBLE_MASK) >> 4);
            }
            unpacked[index] = convertPackedToUnpacked(packedValue);
        }
        return unpacked;
    }
}
