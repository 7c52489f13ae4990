/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class OperatorSpCodeNotExistsException extends MSException
{
	public OperatorSpCodeNotExistsException(String message)
	{
		super(message);
	}
}
