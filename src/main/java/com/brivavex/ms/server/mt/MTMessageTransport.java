/*
 * Contract for sending an MTMessage out, with a warning flag the caller can read and reset.
 */
package com.brivavex.ms.server.mt;

import com.brivavex.ms.message.MTMessage;

/**
 * 将MTMessage发送出去的接口
 *
 */
public interface MTMessageTransport {

	public void send(MTMessage message) throws Exception;
	
	public boolean isOuterGatewayWarning();
	
	public void clearOuterGatewayWarning();
	
}
