/*
 * Signals unparseable data; as an IOException it passes through stream-reading throws clauses.
 */
package com.melmevo.android.headband;

import java.io.IOException;

public class ZeoDataParseException extends IOException {
	private static final long serialVersionUID = -5584594310438147819L;

	public ZeoDataParseException(String msg) { 
        super(msg); 
    }
}
