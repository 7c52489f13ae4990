/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class SubscribeNotExistsException extends MSException{
	public SubscribeNotExistsException(String message){
		super(message);
	}
}
