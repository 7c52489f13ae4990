/*
 * Supplies the next queued object, waiting up to a timeout.
 */
package com.brivavex.ms.server.logic.stat;

import com.brivavex.ms.exception.MSException;

public interface MessageArrivedListener {
	
	public Object getMessage(long timeout,String remoteHost) throws MSException;

}
