/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class IllegalArguException extends MSException
{
	public IllegalArguException(String message) 
	{
		super(message);
	}
}
