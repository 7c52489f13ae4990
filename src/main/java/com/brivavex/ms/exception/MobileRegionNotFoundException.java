/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class MobileRegionNotFoundException extends MSException
{
	public MobileRegionNotFoundException(String message)
	{
		super(message);
	}
}
