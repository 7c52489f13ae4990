/*
 * MSException subtype with a fixed serialVersionUID, rebuildable by MSException.parser from its
 * name.
 */
package com.brivavex.ms.exception;

public class LimitFeeChannelDelException extends MSException{

	private static final long serialVersionUID = -4343291725705003255L;

	public LimitFeeChannelDelException(String message){
		super(message);
	}
}
