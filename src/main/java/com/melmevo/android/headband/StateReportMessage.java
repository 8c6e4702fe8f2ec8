/*
 * Carries a sixteen-byte headband status report: eight one-byte flags, then four unsigned bytes
 * for voltage, voltage status, last alarm reason and last algorithm mode, then a 32-bit count of
 * sensor-use seconds. Either constructor parses this layout, serialize writes it back in the same
 * order, and getSize reports the fixed length for sizing the message body. toContentValues turns
 * the report into a row keyed by column names.
 */
package com.melmevo.android.headband;

import android.content.ContentValues;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class StateReportMessage extends MessageContent {
    /**
     * 8 flags × 1 byte + 4 unsigned bytes + one 4-byte uint32 = 16; this must change whenever the
     * field list does.
     */
    public static final int SIZE = 16;

    public static final int ZEO_VOLTAGE_NONE = 0;
    public static final int ZEO_VOLTAGE_CHARGED = 1;
    public static final int ZEO_VOLTAGE_CHARGING = 2;
    public static final int ZEO_VOLTAGE_ON_BATTERY = 3;
    public static final int ZEO_VOLTAGE_TOO_LOW = 4;
    /**
     * Equals the number of status codes defined above (0 through 4), so any status at or above it
     * lies outside that set.
     */
    public static final int ZEO_VOLTAGE_NMAX = 5;

    final boolean mActiveForced;
    final boolean mBluetoothLocked;
    final boolean mDemoMode;
    final boolean mDocked;
    final boolean mOnHead;
    final boolean mRequiresPin;
    final boolean mWasCharged;
    final boolean mWasQueried;
    /**
     * Unsigned bytes are held in short so 0 to 255 stay non-negative; the uint32 below uses long
     * for the same reason, covering 0 to 4294967295.
     */
    final short mHeadbandVoltage;
    final short mHeadbandVoltageStatus;
    final short mLastAlarmReason;
    final short mLastAlgorithmMode;
    final long mSensorUseSeconds;

    /**
     * Reads in wire order with no padding: the twelve one-byte fields bring the 32-bit value
     * exactly to offset 12.
     */
    public StateReportMessage(EnhancedByteBuffer in) {
        mActiveForced = in.getBoolean();
        mBluetoothLocked = in.getBoolean();
        mDemoMode = in.getBoolean();
        mDocked = in.getBoolean();
        mOnHead = in.getBoolean();
        mRequiresPin = in.getBoolean();
        mWasCharged = in.getBoolean();
        mWasQueried = in.getBoolean();
        mHeadbandVoltage = in.getUint8();
        mHeadbandVoltageStatus = in.getUint8();
        mLastAlarmReason = in.getUint8();
        mLastAlgorithmMode = in.getUint8();
        mSensorUseSeconds = in.getUint32();
    }
    /**
     * Mirrors the buffer constructor for a little-endian stream; the two must stay in the same
     * order, and a short or failed read raises IOException.
     */
    public StateReportMessage(LittleEndianDataInputStream in) throws IOException {
        mActiveForced = in.readBoolean();
        mBluetoothLocked = in.readBoolean();
        mDemoMode = in.readBoolean();
        mDocked = in.readBoolean();
        mOnHead = in.readBoolean();
        mRequiresPin = in.readBoolean();
        mWasCharged = in.readBoolean();
        mWasQueried = in.readBoolean();
        mHeadbandVoltage = in.readUint8();
        mHeadbandVoltageStatus = in.readUint8();
        mLastAlarmReason = in.readUint8();
        mLastAlgorithmMode = in.readUint8();
        mSensorUseSeconds = in.readUint32();
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) throws UnsupportedEncodingException {
        out.putBoolean(mActiveForced);
        out.putBoolean(mBluetoothLocked);
        out.putBoolean(mDemoMode);
        out.putBoolean(mDocked);
        out.putBoolean(mOnHead);
        out.putBoolean(mRequiresPin);
        out.putBoolean(mWasCharged);
        out.putBoolean(mWasQueried);
        out.putUint8(mHeadbandVoltage);
        out.putUint8(mHeadbandVoltageStatus);
        out.putUint8(mLastAlarmReason);
        out.putUint8(mLastAlgorithmMode);
        out.putUint32(mSensorUseSeconds);
    }

    /**
     * Several column names differ from the field names: voltage, voltage_status, algorithm_mode
     * and sensor_used.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("active_forced", mActiveForced);
        values.put("bluetooth_locked", mBluetoothLocked);
        values.put("demo_mode", mDemoMode);
        values.put("docked", mDocked);
        values.put("on_head", mOnHead);
        values.put("requires_pin", mRequiresPin);
        values.put("was_charged", mWasCharged);
        values.put("voltage", mHeadbandVoltage);
        values.put("voltage_status", mHeadbandVoltageStatus);
        values.put("last_alarm_reason", mLastAlarmReason);
        values.put("algorithm_mode", mLastAlgorithmMode);
        values.put("sensor_used", mSensorUseSeconds);
        return values;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" +
                "mActiveForced=" + mActiveForced +
                ", mBluetoothLocked=" + mBluetoothLocked +
                ", mDemoMode=" + mDemoMode +
                ", mDocked=" + mDocked +
                ", mOnHead=" + mOnHead +
                ", mRequiresPin=" + mRequiresPin +
                ", mWasCharged=" + mWasCharged +
                ", mWasQueried=" + mWasQueried +
                ", mHeadbandVoltage=" + mHeadbandVoltage +
                ", mHeadbandVoltageStatus=" + mHeadbandVoltageStatus +
                ", mLastAlarmReason=" + mLastAlarmReason +
                ", mLastAlgorithmMode=" + mLastAlgorithmMode +
                ", mSensorUseSeconds=" + mSensorUseSeconds +
                "]";
    }
}
