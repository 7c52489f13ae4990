/*
 * Callback that receives an arrived MTMessage and may reject it by throwing MSException.
 */
package com.brivavex.ms.server.mt;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;

public interface MessageArrivedListener {
	
	public void messageArrived(MTMessage message) throws MSException;

}
