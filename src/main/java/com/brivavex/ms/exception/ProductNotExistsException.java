/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class ProductNotExistsException extends MSException
{
	public ProductNotExistsException(String message) 
	{
		super(message);
	}
}
