/*
 * Checked exception that carries only a text message.
 */
package com.melmevo.android.headband;

public class ZeoMessageException extends Exception
{
	private static final long serialVersionUID = -450160613132111537L;

	public ZeoMessageException(String message)
	{ 
		super(message); 
	}
}
