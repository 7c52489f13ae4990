/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class FeeCodeConfErrorException extends MSException
{
	public FeeCodeConfErrorException(String message)
	{
		super(message);
	}
}
