/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class ServerNotAvailableException extends MSException
{
	public ServerNotAvailableException(String message)
	{
		super(message);
	}
}
