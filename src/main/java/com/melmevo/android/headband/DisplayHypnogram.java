/*
 * Reads and writes a fixed display-hypnogram block. The block holds a count clamped to 192, an
 * end-of-night count, packed hypnogram bytes padded to 96, and a start time. Each parsing
 * constructor reads these fields in that order and expands the packed bytes with the inherited
 * decodeHypnogram. serialize writes them back in the same order with encodeHypnogram. Because of
 * the padding, the start time always sits at the same offset.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class DisplayHypnogram extends Hypnogram {

    public static final int DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES = 96;

    final long mCount;
    final long mEndOfNightCount;
    final byte[] mHypnogram;
    final long mStartTime;

    public DisplayHypnogram(EnhancedByteBuffer in) throws ZeoDataParseException {
        long count = in.getUint32();
        // An oversized count is clamped silently, so the read still spans exactly 96 encoded
        // bytes.
        if (count > 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES) {
            mCount = 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        if (mCount < 0) {
            throw new ZeoDataParseException("Could not create display hypnogram with negative count: " + mCount);
        }
        mEndOfNightCount = in.getUint32();
        // Rounds up to whole bytes: count 7 needs 4 bytes and leaves 92 bytes of padding, while
        // count 192 fills all 96.
        int encodedHypnogramLength = (int) ((mCount + 1) / 2);
        mHypnogram = decodeHypnogram(in.getByteArray(encodedHypnogramLength));
        in.getPadding(DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogramLength);
        // The start time follows the padding, so the padding must be consumed first or the time
        // would be read from hypnogram bytes.
        mStartTime = in.getUtime();
    }

    public DisplayHypnogram(LittleEndianDataInputStream in) throws ZeoDataParseException, IOException{
        long count = in.readUint32();
        if (count > 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES) {
            mCount = 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        if (mCount < 0) {
            throw new ZeoDataParseException("Could not create display hypnogram with negative count: " + mCount);
        }
        mEndOfNightCount = in.readUint32();
        int encodedHypnogramLength = (int) ((mCount + 1) / 2);
        byte[] bytes = new byte[encodedHypnogramLength];
        in.readFully(bytes);
        mHypnogram = decodeHypnogram(bytes);
        in.skipBytes(DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogramLength);
        mStartTime = in.readUtime();
    }

    /**
     * Clamps the count like the parsers, and copies the array so that later changes by the caller
     * do not reach this object.
     */
    public DisplayHypnogram(long count, long endOfNightCount, byte[] hypnogram, long startTime) {
        if (count > 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES) {
            mCount = 2 * DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES;
        } else {
            mCount = count;
        }
        mEndOfNightCount = endOfNightCount;
        mHypnogram = new byte[hypnogram.length];
        System.arraycopy(hypnogram, 0, mHypnogram, 0, mHypnogram.length);
        mStartTime = startTime;
    }

    public void serialize(EnhancedByteBuffer out) {
        byte[] encodedHypnogram = encodeHypnogram(mHypnogram);
        out.putUint32(mCount);
        out.putUint32(mEndOfNightCount);
        out.putByteArray(encodedHypnogram);
        out.putPadding(DISPLAY_HYPNOGRAM_ENCODED_MAX_BYTES - encodedHypnogram.length);
        out.putUtime(mStartTime);
    }

}
