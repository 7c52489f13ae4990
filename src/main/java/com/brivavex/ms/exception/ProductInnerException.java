/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class ProductInnerException extends MSException
{
	public ProductInnerException(String message)
	{
		super(message);
	}
}
