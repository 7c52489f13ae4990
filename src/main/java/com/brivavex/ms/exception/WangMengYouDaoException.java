/*
 * MSException subtype that MSException.parser can rebuild through its String constructor.
 */
package com.brivavex.ms.exception;

public class WangMengYouDaoException extends MSException
{
	public WangMengYouDaoException(String message) 
	{
		super(message);
	}
}
