/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class InvalidRemoteHostException extends MSException
{
	public InvalidRemoteHostException(String message) 
	{
		super(message);
	}
}
