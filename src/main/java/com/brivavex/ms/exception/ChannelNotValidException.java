/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class ChannelNotValidException extends MSException
{
	public ChannelNotValidException(String message)
	{
		super(message);
	}
}
