/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class FeeCodeNotEnabledException extends MSException
{
	public FeeCodeNotEnabledException(String message)
	{
		super(message);
	}
}
