/*
 * A named processing step that takes an MTMessage and a FeeCode and returns an MTMessage, or
 * throws MSException.
 */
package com.brivavex.ms.server.mt.core;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;

public interface MTFilter {

	public String getMTFilterName();
	
	public MTMessage doMTFilter(MTMessage message, FeeCode feeCode)throws MSException;
}
