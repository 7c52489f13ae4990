/*
 * Extends Exception directly, so MSException.parser's cast fails and it returns a plain
 * MSException.
 */
package com.brivavex.ms.exception;

public class ProductDisplayNameNotExistsException extends Exception
{
	public ProductDisplayNameNotExistsException(String message) 
	{
		super(message);
	}
}
