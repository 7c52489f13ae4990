/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class BlackProvinceException extends MSException
{
	public BlackProvinceException(String message)
	{
		super(message);
	}
}
