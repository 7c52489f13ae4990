/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class IllegalStatusException extends MSException
{

	public IllegalStatusException(String message) 
	{
		super(message);
	}

}
