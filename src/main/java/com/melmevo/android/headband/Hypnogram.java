package com.melmevo.android.headband;

/**
 * A utility class to help with encoding and decoding hypnograms. A hypnogram is the transmitted
 * representation of sleep, one sleep stage per epoch. It normally covers epochs that are HYP_BASE_STEP apart
 * (often called base epochs).
 */
public class Hypnogram {
    public static final byte SLEEP_STAGE_UNDEFINED   = 0;
    public static final byte SLEEP_STAGE_WAKE        = 1;
    public static final byte SLEEP_STAGE_REM         = 2;
    public static final byte SLEEP_STAGE_LIGHT       = 3;
    public static final byte SLEEP_STAGE_DEEP        = 4;
    public static final byte SLEEP_STAGE_LIGHT_TO_DEEP = 6;
    /**
     * Counts stages 0 through 4. LIGHT_TO_DEEP (6) lies outside this range.
     */
    public static final int NUM_SLEEP_STAGES = 5;
                    
    public static final int HYP_DISPLAY_STEP = 5 * 60;      // Display epochs are 5 minutes apart
    public static final int HYP_DISPLAY_LENGTH = 192;       // Number of display epochs
    public static final int HYP_BASE_STEP = 30;             // Base epochs are 30 seconds apart
    /**
     * 300 / 30 = 10, so HYP_BASE_LENGTH is HYP_DISPLAY_LENGTH * 10.
     */
    public static final int HYP_BASE_PER_DISPLAY = 10;      // Base epochs per display epoch
    public static final int HYP_BASE_LENGTH = 1920;         // Number of base epochs

    /**
     * 1920 * 30 = 57600 seconds, the same span as 192 display epochs of 300 seconds.
     */
    public static final int HYP_SECONDS_MAX = HYP_BASE_LENGTH * HYP_BASE_STEP;   // Max representable sleep time in seconds
    
    /**
     * Converts an array where each hypnogram epoch has it's own byte to an array that has two epochs
     * per byte. The odd epochs are stored in the low order 4 bits of each byte and the
     * even epochs are in the high order 4 bits of each byte.
     *
     * The epochs stored as bytes are expected to already be normalized to the SLEEP_STAGE values.
     */
    public static byte[] encodeHypnogram(byte[] hypnogram) {
        // Each byte of the output holds two bytes from the input
        byte[] encodedHypnogram = new byte[(hypnogram.length +1)/2];
        short value;

        // Index 2i goes to the low nibble and index 2i+1 to the high nibble. With an odd input
        // length, the last byte's high nibble stays 0. Example: [3, 4, 2] gives [0x43, 0x02].
        for (int i = 0; i < encodedHypnogram.length; ++i) {
            // Low-nibble values 7 to 15 become UNDEFINED, while 6 passes through.
            value = (short) (hypnogram[i * 2] & 0x0F);
            // Check for undefined (but 6 is allowed!)
            value = (value > SLEEP_STAGE_LIGHT_TO_DEEP) ? SLEEP_STAGE_UNDEFINED : value;
            
            if (i * 2 + 1 < hypnogram.length) {
                // Only values above 6 are replaced here. The 0xF0 mask below keeps four bits of
                // whatever remains.
                short hValue = (short) hypnogram[i * 2 + 1];
                // Check for undefined (but 6 is allowed!)
                hValue = (hValue > SLEEP_STAGE_LIGHT_TO_DEEP) ? SLEEP_STAGE_UNDEFINED : hValue;
                value |= (hValue << 4) & 0xF0;
            }
            encodedHypnogram[i] = (byte) value;
        }
        return encodedHypnogram;
    }
    
    /**
     * Converts an array of hypnogram epochs packed into bytes (two epochs per byte) to an array where
     * each epoch has it's own byte.
     *
     * The odd epochs are stored in the low order 4 bits of each byte and the
     * even epochs are in the high order 4 bits of each byte.
     */
    public static byte[] decodeHypnogram(byte[] hypnogram) {
        // Each byte from the input holds two bytes of the output
        byte[] decodedHypnogram = new byte[hypnogram.length * 2];

        // The output is always twice the input length, so an odd-length original gains a trailing
        // 0 (UNDEFINED) epoch. Example: 0x43 gives [3, 4].
        for (int i = 0; i < hypnogram.length; ++i) {
            decodedHypnogram[i * 2] = (byte) (hypnogram[i] & 0x0f);
            if (i * 2 < decodedHypnogram.length) {
                // The 0x0f mask drops the sign bits that >> copies in for bytes 0x80 and above.
                decodedHypnogram[i * 2 + 1] = (byte) ((hypnogram[i] >> 4) & 0x0f);
            }
        }
        return decodedHypnogram;
    }
    
    
    /**
     * This class holds only static helpers. The protected constructor blocks plain instantiation
     * but still allows subclasses.
     */
    protected Hypnogram() { }
}
