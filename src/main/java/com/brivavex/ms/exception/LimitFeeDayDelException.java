/*
 * MSException subtype with a fixed serialVersionUID, rebuildable by MSException.parser from its
 * name.
 */
package com.brivavex.ms.exception;

public class LimitFeeDayDelException extends MSException{
	
	private static final long serialVersionUID = 5960587088868048895L;
	
	public LimitFeeDayDelException(String message){
		super(message);
	}

}
