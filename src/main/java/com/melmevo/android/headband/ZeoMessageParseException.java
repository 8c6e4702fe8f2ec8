/*
 * Checked exception for headband message parse failures, with an optional underlying cause.
 */
package com.melmevo.android.headband;

public class ZeoMessageParseException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public ZeoMessageParseException(String message)
	{
		super(message);
	}
	public ZeoMessageParseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
