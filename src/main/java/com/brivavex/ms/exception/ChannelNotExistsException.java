/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class ChannelNotExistsException extends MSException
{
	public ChannelNotExistsException(String message)
	{
		super(message);
	}
}
