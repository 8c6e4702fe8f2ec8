package com.melmevo.zeo.utility;

import java.nio.ByteBuffer;

/**
 * CRC-16 of the headband messages and the upload records: CRC-16/CCITT (polynomial 0x1021, most
 * significant bit first, no final XOR), started from the given seed.
 */
public final class Crc {

    private Crc() {
    }

    /**
     * Returns the CRC (0..0xFFFF) of {@code length} bytes read from the buffer's position. The buffer's
     * position is left where it was.
     */
    public static int crc16(int seed, ByteBuffer buf, int length) {
        int crc = seed & 0xFFFF;
        final int start = buf.position();
        for (int i = 0; i < length; i++) {
            crc ^= (buf.get(start + i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
