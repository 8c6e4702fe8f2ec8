/*
 * Reads and writes a fixed 960-byte hypnogram block that starts with a 32-bit unsigned entry
 * count. Both parsing constructors take the same steps. They read the count and clamp it to 1920,
 * which is two entries per encoded byte. They read only the bytes that count needs, expand them
 * with the inherited decodeHypnogram, and then skip the unused bytes. serialize reverses this with
 * encodeHypnogram, and it also pads out to 960 bytes, so the block has the same size whatever the
 * count.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class BaseHypnogram extends Hypnogram {

    public static final int BASE_HYPNOGRAM_ENCODED_MAX_BYTES = 960;

    final long mCount;
    final byte[] mHypnogram;

    public BaseHypnogram(EnhancedByteBuffer in) throws ZeoDataParseException {
        long count = in.getUint32();
        // An oversized count is clamped and reported on stderr rather than rejected, so parsing
        // still consumes exactly 960 bytes.
        if (count > 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES) {
            System.err.println("Failure: count was " + count + " which is " +
                    "larger than 2 * base hyp max bytes " + (2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES));
            mCount = 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        if (mCount < 0) {
            throw new ZeoDataParseException("Could not create base hypnogram with negative count: " + mCount);
        }
        // Rounds up to whole bytes: count 5 gives (5+1)/2 = 3 bytes, and count 1920 gives 960
        // bytes with no padding.
        int encodedHypnogramLength = (int) ((mCount + 1) / 2);
        mHypnogram = decodeHypnogram(in.getByteArray(encodedHypnogramLength));
        // Skipping the unused bytes leaves the reader at the end of the block; with count 5 that
        // is 960 - 3 = 957 bytes.
        in.getPadding(BASE_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogramLength);
    }

    public BaseHypnogram(LittleEndianDataInputStream in) throws ZeoDataParseException, IOException {
        long count = in.readUint32();
        if (count > 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES) {
            System.err.println("Failure: count was " + count + " which is " +
                    "larger than 2 * base hyp max bytes " + (2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES));
            mCount = 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        if (mCount < 0) {
            throw new ZeoDataParseException("Could not create base hypnogram with negative count: " + mCount);
        }
        int encodedHypnogramLength = (int) ((mCount + 1) / 2);
        byte[] bytes = new byte[encodedHypnogramLength];
        in.readFully(bytes);
        mHypnogram = decodeHypnogram(bytes);
        in.skipBytes(BASE_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogramLength);
    }

    /**
     * Clamps the count the same way as the parsers, but silently apart from the stderr line, and
     * keeps its own copy of the array.
     */
    public BaseHypnogram(long count, byte[] hypnogram) {
        if (count > 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES) {
            System.err.println("Count was " + count + " larger than max size " +
                    BASE_HYPNOGRAM_ENCODED_MAX_BYTES + " for encoded bytes.");
            mCount = 2 * BASE_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        mHypnogram = new byte[hypnogram.length];
        System.arraycopy(hypnogram, 0, mHypnogram, 0, mHypnogram.length);
    }

    public void serialize(EnhancedByteBuffer out) {
        byte[] encodedHypnogram = encodeHypnogram(mHypnogram);
        out.putUint32(mCount);
        out.putByteArray(encodedHypnogram);
        // Padding comes from the encoded array's real length, not from mCount.
        out.putPadding(BASE_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogram.length);
    }
}
