/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class FeeCategoryNotExistsException extends MSException
{
	public FeeCategoryNotExistsException(String message)
	{
		super(message);
	}
}
