/*
 * MSException subtype with a fixed serialVersionUID, rebuildable by MSException.parser from its
 * name.
 */
package com.brivavex.ms.exception;

public class LimitFeeChannelDayDelException extends MSException{
	
	private static final long serialVersionUID = 180391659248760839L;
	
	public LimitFeeChannelDayDelException(String message){
		super(message);
	}

}
