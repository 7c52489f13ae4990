/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class ProductMaxMTMessagePerDayExceedException extends MSException
{
	public ProductMaxMTMessagePerDayExceedException(String message) 
	{
		super(message);
	}
}
