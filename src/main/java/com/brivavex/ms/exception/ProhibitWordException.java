/*
 * MSException subtype whose String constructor MSException.parser can call by class name.
 */
package com.brivavex.ms.exception;

public class ProhibitWordException extends MSException{
	public ProhibitWordException(String message){
		super(message);
	}
}
