/*
 * MSException subtype with a fixed serialVersionUID, rebuildable by MSException.parser from its
 * name.
 */
package com.brivavex.ms.exception;

public class LimitFeeMonthDelException extends MSException{

	private static final long serialVersionUID = 8642818865519086355L;

	public LimitFeeMonthDelException(String message){
		super(message);
	}
}
