/*
 * Contract for channels that receive client requests: an implementation answers a VAC request
 * message and record sequence id with a response message.
 */
package com.brivavex.ms.server.logic.provision.unicom;

import com.brivavex.ms.server.logic.provision.unicom.message.VacRequestMessage;
import com.brivavex.ms.server.logic.provision.unicom.message.VacResponseMessage;

/**
 * 适用于会收到客户端请求的渠道，如联通VAC
 * 
 *
 */
public interface VacServer {
	
	public VacResponseMessage handleNotifyRequestMessage(VacRequestMessage requestMsg,String RecordSequenceId);

}
