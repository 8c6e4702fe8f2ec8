/*
 * Parses and re-serializes the startup report of a headband. The report starts with a nested
 * ZeoInfo block. That block is followed by the Bluetooth address, a 20-character assert function
 * name, the assert line, the reset cause, a query-response flag and a reset count. toContentValues
 * flattens the address and the device info into one set of named columns, and toString formats the
 * address as colon-separated hex.
 */
package com.melmevo.android.headband;

import android.content.ContentValues;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class HBStartingMessage extends MessageContent {

    /**
     * This is a fixed constant, not computed from the fields, so it must be updated by hand if the
     * read or write order changes.
     */
    public static final int SIZE = 104;

    /**
     * Reset cause codes as stored in mResetCause; RESET_MAX is their count.
     */
    public static final short RESET_NONE = 0;
    public static final short RESET_BROWNOUT = 1;
    public static final short RESET_EXTERNAL = 2;
    public static final short RESET_INTERNAL = 3;
    public static final short RESET_LOCKUP = 4;
    public static final short RESET_POWERUP = 5;
    public static final short RESET_WATCHDOG = 6;
    public static final short RESET_MAX = 7;

    final ZeoInfo mDeviceInfo;
    final long mHeadbandAddress;
    final String mLastAssertFunction;
    final long mLastAssertLine;
    final short mResetCause;
    final boolean mQueryResponse;
    final int mResetCount;

    public HBStartingMessage(EnhancedByteBuffer in) {
        // The device info comes first in the message, so it must be parsed before any other field;
        // the stream constructor and serialize keep the same order.
        mDeviceInfo = new ZeoInfo(in);
        mHeadbandAddress = in.getBluetoothAddress();
        mLastAssertFunction = in.getString(Constants.ASSERT_FUNC_NAME_NCHARS);
        mLastAssertLine = in.getUint32();
        mResetCause = in.getUint8();
        mQueryResponse = in.getBoolean();
        mResetCount = in.getUint16();
    }

    public HBStartingMessage(LittleEndianDataInputStream in) throws IOException {
        mDeviceInfo = new ZeoInfo(in);
        mHeadbandAddress = in.readBluetoothAddress();
        mLastAssertFunction = in.readString(Constants.ASSERT_FUNC_NAME_NCHARS);
        mLastAssertLine = in.readUint32();
        mResetCause = in.readUint8();
        mQueryResponse = in.readBoolean();
        mResetCount = in.readUint16();
    }

    @Override
    public int getSize() {
        return SIZE;
    }

    @Override
    public void serialize(EnhancedByteBuffer out) throws UnsupportedEncodingException {
        mDeviceInfo.serialize(out);
        out.putBluetoothAddress(mHeadbandAddress);
        out.putString(mLastAssertFunction, Constants.ASSERT_FUNC_NAME_NCHARS);
        out.putUint32(mLastAssertLine);
        out.putUint8(mResetCause);
        out.putBoolean(mQueryResponse);
        out.putUint16(mResetCount);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The address is stored as text, and the ZeoInfo columns are merged in afterwards; their
        // keys do not overlap with this one.
        values.put("bluetooth_address", toBluetoothString(mHeadbandAddress));
        values.putAll(mDeviceInfo.toContentValues());
        return values;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[mDeviceInfo=" + mDeviceInfo +
            ", mHeadbandAddress=" + toBluetoothString(mHeadbandAddress) +
            ", mLastAssertFunction=" + mLastAssertFunction +
            ", mLastAssertLine=" + mLastAssertLine +
            ", mResetCause=" + mResetCause +
            ", mQueryResponse=" + mQueryResponse +
            ", mResetCount=" + mResetCount + "]";
    }

    /**
     * Formats a 48-bit address as six colon-separated uppercase hex pairs: 0x1A2B becomes "1A2B",
     * which pads to "000000001A2B" and gives "00:00:00:00:1A:2B".
     */
    private static String toBluetoothString(long bluetoothAddress) {
        String addrStr = Long.toHexString(bluetoothAddress).toUpperCase();
        // Takes 12 - n zeros for an n-digit hex string; a value wider than 48 bits gives more than
        // 12 digits, and substring then throws.
        String paddedAddrStr = "000000000000".substring(addrStr.length()) + addrStr;
        StringBuilder b = new StringBuilder();
        b.append(paddedAddrStr.substring(0, 2));
        // Starts at 2 because the first pair was appended without a leading colon.
        for (int i = 2; i < paddedAddrStr.length(); i += 2) {
            b.append(':');
            b.append(paddedAddrStr.substring(i, i+2));
        }
        return b.toString();
    }

    /**
     * A device identity block that is read, written and exported field by field in a fixed order,
     * with its string fields at fixed character widths.
     */
    public class ZeoInfo {
        public static final int BLUETOOTH_NAME_MAX_NCHARS = 20;
        public static final int MODEL_MAX_NCHARS = 12;
        public static final int SERIAL_ID_MAX_NCHARS = 16;

        final String mDeviceName;
        final int mFlashCalibrationUpdates;
        final int mFlashSavedDataUpdates;
        final int mFlashSleepBackupUpdates;
        final long mHwVersion;
        final String mModel;
        final String mSerialId;
        final long mSwVersion;

        ZeoInfo(EnhancedByteBuffer in) {
            mDeviceName = in.getString(BLUETOOTH_NAME_MAX_NCHARS);
            // Six bytes follow the device name on the wire and are skipped; serialize writes them
            // back as padding.
            in.getPadding(6);
            mFlashCalibrationUpdates = in.getUint16();
            mFlashSavedDataUpdates = in.getUint16();
            mFlashSleepBackupUpdates = in.getUint16();
            mHwVersion = in.getUint32();
            mModel = in.getString(MODEL_MAX_NCHARS);
            mSerialId = in.getString(SERIAL_ID_MAX_NCHARS);
            mSwVersion = in.getUint32();
        }

        ZeoInfo(LittleEndianDataInputStream in) throws IOException {
            mDeviceName = in.readString(BLUETOOTH_NAME_MAX_NCHARS);
            in.skipBytes(6);
            mFlashCalibrationUpdates = in.readUint16();
            mFlashSavedDataUpdates = in.readUint16();
            mFlashSleepBackupUpdates = in.readUint16();
            mHwVersion = in.readUint32();
            mModel = in.readString(MODEL_MAX_NCHARS);
            mSerialId = in.readString(SERIAL_ID_MAX_NCHARS);
            mSwVersion = in.readUint32();
        }

        /**
         * Must mirror both constructors exactly, including the six padding bytes after the name,
         * or every later field shifts.
         */
        public void serialize(EnhancedByteBuffer out) throws UnsupportedEncodingException {
            out.putString(mDeviceName, BLUETOOTH_NAME_MAX_NCHARS);
            out.putPadding(6);
            out.putUint16(mFlashCalibrationUpdates);
            out.putUint16(mFlashSavedDataUpdates);
            out.putUint16(mFlashSleepBackupUpdates);
            out.putUint32(mHwVersion);
            out.putString(mModel, MODEL_MAX_NCHARS);
            out.putString(mSerialId, SERIAL_ID_MAX_NCHARS);
            out.putUint32(mSwVersion);
        }

        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("bluetooth_friendly_name", mDeviceName);
            values.put("flash_calibration_updates", mFlashCalibrationUpdates);
            values.put("flash_saved_data_updates", mFlashSavedDataUpdates);
            values.put("flash_sleep_backup_updates", mFlashSleepBackupUpdates);
            // The versions are stored as dotted strings from getVersionString, not as raw numbers.
            values.put("hardware_version", this.getHardwareVersion());
            values.put("model", mModel);
            values.put("serial", mSerialId);
            values.put("software_version", this.getSoftwareVersion());
            return values;
        }

        @Override
        public String toString() {
            return this.getClass().getName() + "[mDeviceName=" + mDeviceName +
                ", mFlashCalibrationUpdates=" + mFlashCalibrationUpdates +
                ", mFlashSavedDataUpdates=" + mFlashSavedDataUpdates +
                ", mFlashSleepBackupUpdates=" + mFlashSleepBackupUpdates +
                ", mHwVersion=" + getHardwareVersion() +
                ", mModel=" + mModel +
                ", mSerialId=" + mSerialId +
                ", mSwVersion=" + getSoftwareVersion() + "]";
        }

        public String getHardwareVersion() {
            return getVersionString(mHwVersion);
        }

        public String getSoftwareVersion() {
            return getVersionString(mSwVersion);
        }

        @SuppressWarnings("boxing")
        private String getVersionString(long versionNumber) {
            StringBuilder s = new StringBuilder();
            s.append((versionNumber >>> 16) & 0xFF).append(".");
            s.append((versionNumber >>> 8) & 0xFF).append(".");
            s.append(versionNumber & 0xFF);
            return s.toString();
        }
    }

}
