/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class BlackListUserException extends MSException
{
	public BlackListUserException(String message)
	{
		super(message);
	}
}
