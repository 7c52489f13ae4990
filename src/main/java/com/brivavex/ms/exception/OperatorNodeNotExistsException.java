/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class OperatorNodeNotExistsException extends MSException
{
	public OperatorNodeNotExistsException(String message)
	{
		super(message);
	}
}
