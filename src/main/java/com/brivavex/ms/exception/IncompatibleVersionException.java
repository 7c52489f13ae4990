/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class IncompatibleVersionException extends MSException
{

	public IncompatibleVersionException(String message) 
	{
		super(message);
	}

}
