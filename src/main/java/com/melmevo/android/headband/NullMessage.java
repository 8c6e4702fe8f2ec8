/*
 * Message content with no payload: every constructor reads nothing, getSize reports 0 and
 * serialize writes nothing, so a NULL message carries only its type.
 */
package com.melmevo.android.headband;

import com.melmevo.zeo.utility.EnhancedByteBuffer;
import com.melmevo.zeo.utility.LittleEndianDataInputStream;

import java.io.IOException;

public class NullMessage extends MessageContent {
	
	public NullMessage() { 
	}

	public NullMessage(EnhancedByteBuffer buffer) {
	}

	public NullMessage(LittleEndianDataInputStream in) throws IOException {
	}

	public static final int SIZE = 0;
	
	@Override
	public int getSize() {
		return SIZE;
	}

	@Override
	public void serialize(EnhancedByteBuffer buffer) {
	}

}
