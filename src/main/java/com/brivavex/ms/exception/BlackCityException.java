/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class BlackCityException extends MSException
{
	public BlackCityException(String message)
	{
		super(message);
	}
}
