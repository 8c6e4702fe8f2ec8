/*
 * Error report payload holding one error code, read as an unsigned byte and followed by three
 * padding bytes, in both wire and serialized form.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class ReportErrorMessage extends MessageContent {

	public static final short ERROR_NONE = 0;
	public static final short ERROR_INVALID_NAME = 1;
	public static final short ERROR_INVALID_PIN = 2;
	public static final short ERROR_PIN_NEEDED = 3;
	public static final short ERROR_PIN_NOT_NEEDED = 4;
	public static final short ERROR_RESET_NEEDED = 5;
	public static final short ERROR_WRONG_CHANNEL = 6;
	/**
	 * One past the last defined code (ERROR_WRONG_CHANNEL, 6).
	 */
	public static final short ERROR_MAX = 7;

	/**
	 * Holds the unsigned byte as a short so that values 128 to 255 stay positive.
	 */
	final short mErrorCode; 

	public static final int SIZE = 
			1 +  // mErrorCode
			3;   // Padding
	
	public ReportErrorMessage(EnhancedByteBuffer buffer) {
		// Reads the code and then the padding, the same order serialize writes them, so a round
		// trip reproduces all four bytes.
		mErrorCode = buffer.getUint8();
		buffer.getPadding(3);
	}
	
	public ReportErrorMessage(LittleEndianDataInputStream in) throws IOException {
		mErrorCode = in.readUint8();
		in.skipBytes(3);
	}

	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public void serialize(EnhancedByteBuffer buffer) {
		buffer.putUint8(mErrorCode);
		buffer.putPadding(3);
	}

	@Override 
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append("[mErrorCode="); 
	    sb.append(mErrorCode); 
	    sb.append("]");
		
		return sb.toString();
	}
}
