/*
 * Extends Exception directly, so MSException.parser's cast fails and it returns a plain
 * MSException.
 */
package com.brivavex.ms.exception;

public class ProductOperatorNotExistsException extends Exception
{
	public ProductOperatorNotExistsException(String message) 
	{
		super(message);
	}
}
