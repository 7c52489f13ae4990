/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class MTMessageFormatErrorException extends MSException
{
	public MTMessageFormatErrorException(String message)
	{
		super(message);
	}
}
