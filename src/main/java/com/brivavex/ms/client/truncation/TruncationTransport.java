/*
 * Contract for adding, removing and listing truncation rules, removal being by gateway name, plus
 * receiving an MT message within a timeout and closing.
 */
package com.brivavex.ms.client.truncation;

import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.truncation.TruncationRule;

public interface TruncationTransport 
{
	void addTruncationRule(TruncationRule rule) throws Exception;
	void removeTruncationRule(String gateway_name) throws Exception;
	
	TruncationRule[] getAllRules();
	void removeAllRules();
	
	MTMessage receiveMTMessage(long timeout) throws Exception;
	
	void close();
}
