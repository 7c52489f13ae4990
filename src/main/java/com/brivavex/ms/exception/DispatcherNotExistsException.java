/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class DispatcherNotExistsException extends MSException
{

	public DispatcherNotExistsException(String message) 
	{
		super(message);
	}

}
