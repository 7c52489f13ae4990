/*
 * MSException subtype with a fixed serialVersionUID, which MSException.parser can rebuild from its
 * class name.
 */
package com.brivavex.ms.exception;

public class LimitFeeChannelMonthDelException extends MSException{
	
	private static final long serialVersionUID = -7997101086235062016L;

	public LimitFeeChannelMonthDelException(String message){
		super(message);
	}
}
