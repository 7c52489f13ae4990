/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class FeeCodeNotExistsException extends MSException
{
	public FeeCodeNotExistsException(String message)
	{
		super(message);
	}
}
