/*
 * Callback that applies added or removed rules; an MSException thrown here becomes ERR 599.
 */
package com.brivavex.ms.server.logic.truncation;

import com.brivavex.ms.exception.MSException;

import org.beepcore.beep.core.Channel;

public interface MessageArrivedListener {
	
	public void addTruncationRule(Channel channel,TruncationRule r,String remote) throws MSException;
	
	public void removeTruncationRule(Channel channel,String id,String remote) throws MSException;

}
