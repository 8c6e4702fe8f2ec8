package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;

import java.io.IOException;

/**
 * All sub-classes must define a constructor with argument type EnhancedByteBuffer or LittleEndianDataInputStream.
 */
public abstract class MessageContent {
	/**
	 * Must equal the number of bytes serialize writes.
	 */
	public abstract int getSize();
	public abstract void serialize(EnhancedByteBuffer buffer) throws IOException;
	@Override
	public String toString() {
		// Subclasses that do not override this print nothing.
		return "";
	}
}
