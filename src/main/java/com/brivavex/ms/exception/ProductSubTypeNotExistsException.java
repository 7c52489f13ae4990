/*
 * Extends Exception directly, so MSException.parser's cast fails and it returns a plain
 * MSException.
 */
package com.brivavex.ms.exception;

public class ProductSubTypeNotExistsException extends Exception
{
	public ProductSubTypeNotExistsException(String message) 
	{
		super(message);
	}
}
