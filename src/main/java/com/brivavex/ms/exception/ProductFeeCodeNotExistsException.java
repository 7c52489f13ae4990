/*
 * Extends Exception directly, so MSException.parser's cast fails and it returns a plain
 * MSException.
 */
package com.brivavex.ms.exception;

public class ProductFeeCodeNotExistsException extends Exception
{
	public ProductFeeCodeNotExistsException(String message) 
	{
		super(message);
	}
}
