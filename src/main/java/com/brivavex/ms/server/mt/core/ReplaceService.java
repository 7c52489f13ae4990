/*
 * Maps an MTMessage and a FeeCode to a resulting FeeCode.
 */
package com.brivavex.ms.server.mt.core;

import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;

public interface ReplaceService {
	
	public FeeCode replace(MTMessage message, FeeCode feeCode);

}
