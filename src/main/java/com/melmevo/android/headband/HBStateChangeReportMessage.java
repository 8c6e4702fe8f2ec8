package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

/**
 * Four-byte body: one event byte followed by three padding bytes.
 */
public class HBStateChangeReportMessage extends MessageContent {

    public static final int SIZE = 4;

    /** Alarm started. */
    public static final short EVENT_ALARM = 1;

    /** Alarm window ended. */
    public static final short EVENT_ALARM_WINDOW_ENDED = 2;

    /** Alarm window was entered. */
    public static final short EVENT_ALARM_WINDOW_STARTED = 3;

    /** Headband was placed on dock. */
    public static final short EVENT_DOCKED = 4;

    /** Battery is low. */
    public static final short EVENT_LOW_BATTERY = 5;

    /** Headband was taken off head. */
    public static final short EVENT_OFF_HEAD = 6;

    /** Headband was placed on head. */
    public static final short EVENT_ON_HEAD = 7;

    /** Sleep mode (regular vs. demo) was changed. */
    public static final short EVENT_SLEEP_MODE_CHANGED = 8;

    /** Sleep night ended. */
    public static final short EVENT_SLEEP_NIGHT_ENDED = 9;

    /** Sleep night restored. */
    public static final short EVENT_SLEEP_NIGHT_RESTORED = 10;

    /** Sleep night saved. */
    public static final short EVENT_SLEEP_NIGHT_SAVED = 11;

    /** Sleep night is starting. */
    public static final short EVENT_SLEEP_NIGHT_STARTING = 12;

    /** Sleep onset. */
    public static final short EVENT_SLEEP_ONSET = 13;

    /** A sleep rating is needed by the user. */
    public static final short EVENT_SLEEP_RATING_NEEDED = 14;

    /** Sleep state changed. */
    public static final short EVENT_SLEEP_STATE_CHANGE = 15;

    /** Time jump occurred. */
    public static final short EVENT_TIME_JUMP = 16;

    /** Headband was taken off dock. */
    public static final short EVENT_UNDOCKED = 17;

    /** Sleep user locked. */
    public static final short EVENT_USER_SLEEP_LOCKED = 18;

    /** Sleep user turned off. */
    public static final short EVENT_USER_SLEEP_OFF = 19;

    /** Sleep user turned on. */
    public static final short EVENT_USER_SLEEP_ON = 20;

    /** Sleep user restarted. */
    public static final short EVENT_USER_SLEEP_RESTART = 21;

    /** Number of events supported. */
    public static final short EVENT_NUM = 22;

    /** No event at this time. */
    public static final short EVENT_NONE = 0;

    /**
     * One of the EVENT_ codes from 0 to EVENT_NUM - 1 when the sender is well behaved. Nothing in
     * this class enforces that range.
     */
    final short mEvent;

    /**
     * The int is narrowed to short without any check against EVENT_NUM.
     */
    public HBStateChangeReportMessage(int event) {
        mEvent = (short) event;
    }

    public HBStateChangeReportMessage(EnhancedByteBuffer in) {
        // Event codes from the wire are stored without range checking.
        mEvent = in.getUint8();
        in.getPadding(3);
    }

    public HBStateChangeReportMessage(LittleEndianDataInputStream in) throws IOException {
        mEvent = in.readUint8();
        in.skipBytes(3);
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) {
        out.putUint8(mEvent);
        out.putPadding(3);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mEvent=" + mEvent + "]";
    }

}
