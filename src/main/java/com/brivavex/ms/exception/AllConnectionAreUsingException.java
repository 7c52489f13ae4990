/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class AllConnectionAreUsingException extends MSException
{
	public AllConnectionAreUsingException(String message)
	{
		super(message);
	}
}
