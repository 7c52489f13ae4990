/*
 * BEEPError subclass whose static helper converts a BEEP ERR message into a BEEPError through the
 * library's own converter.
 */
package com.brivavex.ms.exception;

import org.beepcore.beep.core.BEEPError;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Message;

public class MyBeepError extends BEEPError
{
	public MyBeepError(int code, String reason, String detail)
	{
		super(code,reason,detail);
	}
	
	public static BEEPError messageToBeepError(Message message) throws BEEPException
	{
		return BEEPError.convertMessageERRToException(message);
	}
}
