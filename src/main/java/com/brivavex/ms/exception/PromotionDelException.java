/*
 * MSException subtype with serialVersionUID 1, rebuildable by MSException.parser by name.
 */
package com.brivavex.ms.exception;

public class PromotionDelException extends MSException{

	private static final long serialVersionUID = 1L;
	public PromotionDelException(String message){
		super(message);
	}
}
