/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class TruncationException extends MSException
{
	public TruncationException(String message)
	{
		super(message);
	}

}
