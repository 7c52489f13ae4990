/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class ProductFeeConfigNotExistsException extends MSException
{
	public ProductFeeConfigNotExistsException(String message) 
	{
		super(message);
	}
}
