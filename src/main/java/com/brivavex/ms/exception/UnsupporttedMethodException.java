/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class UnsupporttedMethodException extends MSException
{
	public UnsupporttedMethodException(String message)
	{
		super(message);
	}
}
