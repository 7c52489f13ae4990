/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class UnicomSpeicalException extends MSException
{
	public UnicomSpeicalException(String message)
	{
		super(message);
	}

}
