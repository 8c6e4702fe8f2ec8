package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Message for setting up the headband's Bluetooth data, name or PIN.
 */
public class SetUpBluetoothMessage extends MessageContent {
	public static final short SETUP_BD_DATA = 0;     ///< Constant used for command - BD (bluetooth device) data setup
	public static final short SETUP_NEW_NAME = 1;    ///< Constant used for command - new headband name setup
	public static final short SETUP_NEW_PIN = 2;     ///< Constant used for command - new PIN setup
	public static final short SETUP_PIN = 3;         ///< Constant used for command - PIN-only request from base station

	final long mBaseDeviceBluetoothAddress;    ///< this field is valid only for setupType == SETUP_BD_DATA
	final short[] mBaseDeviceLinkKey;          ///< this field is valid only for setupType == SETUP_BD_DATA, and is 16 bytes
	final String mHeadbandName;             ///< this field is valid only for setupType == SETUP_NEW_NAME
	final String mHeadbandPin;
	final short mSetupType;

	//Number of characters for the Headband Bluetooth Name string.
	private static final int HEADBAND_NAME_NCHARS = 20;
	//Number of characters for the Headband Bluetooth PIN string.
	private static final int HEADBAND_PIN_NCHARS = 8;
	private final static int BASE_DEVICE_LINK_KEY_LENGTH = 16;
	public static final String DEFAULT_PIN = "0000";

	/**
	 * 8 + 16 + 20 + 8 + 1 + 3 = 56 bytes.
	 */
	public static final int SIZE = 
			8                                 // mBaseDeviceBluetoothAddress
			+ 1 * BASE_DEVICE_LINK_KEY_LENGTH   // mBaseDeviceLinkKey is 16 bytes.
			+ 1 * HEADBAND_NAME_NCHARS          // mHeadbandName
			+ 1 * HEADBAND_PIN_NCHARS
			+ 1                                 // mSetupType
			+ 3;                                // Padding
	
	public SetUpBluetoothMessage(EnhancedByteBuffer buffer) {
		// Field order must match serialize: address, 16-byte link key, 20-character name,
		// 8-character PIN, setup type, padding.
		mBaseDeviceBluetoothAddress = buffer.getBluetoothAddress();
		// Each link key byte is held in a short as an unsigned value.
		mBaseDeviceLinkKey = buffer.getUint8Array(BASE_DEVICE_LINK_KEY_LENGTH);
		mHeadbandName = buffer.getString(HEADBAND_NAME_NCHARS);
		mHeadbandPin = buffer.getString(HEADBAND_PIN_NCHARS);
		mSetupType = buffer.getUint8();
		buffer.getPadding(3);
	}


	public SetUpBluetoothMessage(LittleEndianDataInputStream in) throws IOException {
		mBaseDeviceBluetoothAddress = in.readBluetoothAddress();
		mBaseDeviceLinkKey = in.readUint8Array(BASE_DEVICE_LINK_KEY_LENGTH);
		mHeadbandName = in.readString(HEADBAND_NAME_NCHARS);
		mHeadbandPin = in.readString(HEADBAND_PIN_NCHARS);
		mSetupType = in.readUint8();
		in.skipBytes(3);
	}
	
	@Override
	public int getSize() {
		return SIZE;
	}

	/**
	 * Builds a SETUP_NEW_NAME request. A null name throws NullPointerException at name.length().
	 */
	public SetUpBluetoothMessage(String name) {
		/**
		 * Names longer than HEADBAND_NAME_NCHARS - 1 characters are cut down to their first 19 characters.
		 */
		if (name.length() > HEADBAND_NAME_NCHARS-1) {
			mHeadbandName = name.substring(0, HEADBAND_NAME_NCHARS-1);
		} else {	
			mHeadbandName = name;
		}
		
		mSetupType = SETUP_NEW_NAME;
		// The address and link key are filled only so that serialize writes a full payload. They
		// are meaningful only for SETUP_BD_DATA.
		mBaseDeviceBluetoothAddress = 0;
		mBaseDeviceLinkKey = new short[BASE_DEVICE_LINK_KEY_LENGTH];
		// Even a rename request carries DEFAULT_PIN in the PIN field.
		mHeadbandPin = DEFAULT_PIN;
	}
	
	@Override
	public void serialize(EnhancedByteBuffer buffer) throws UnsupportedEncodingException {
		buffer.putBluetoothAddress(mBaseDeviceBluetoothAddress);
		buffer.putUint8Array(mBaseDeviceLinkKey);
		// The widths 20 and 8 passed here are the ones counted in SIZE.
		buffer.putString(mHeadbandName, HEADBAND_NAME_NCHARS);
		buffer.putString(mHeadbandPin, HEADBAND_PIN_NCHARS);
		buffer.putUint8(mSetupType);
		buffer.putPadding(3);
	}

	@Override 
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append("[mBaseDeviceBluetoothAddress=");
		sb.append(mBaseDeviceBluetoothAddress);
		sb.append(", mBaseDeviceLinkKey="); 
	    sb.append(mBaseDeviceLinkKey); 
	    sb.append(", mHeadbandName="); 
	    sb.append(mHeadbandName);
	    sb.append(", mHeadbandPin=");
	    sb.append(mHeadbandPin);
	    sb.append(", mSetupType=");
	    sb.append(mSetupType); 
	    sb.append("]");
		
		return sb.toString();
	}

}
