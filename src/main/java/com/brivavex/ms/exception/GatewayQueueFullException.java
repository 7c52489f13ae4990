/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class GatewayQueueFullException extends MSException
{
	public GatewayQueueFullException(String message)
	{
		super(message);
	}

}
