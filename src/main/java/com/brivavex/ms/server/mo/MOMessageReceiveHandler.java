package com.brivavex.ms.server.mo;

import com.brivavex.ms.message.MOMessage;

/**
 * Handles an upstream message for a named product; implementations may throw any exception.
 */
public interface MOMessageReceiveHandler {
	
	/**
	 * 上行消息处理接口
	 * @param product 产品名
	 * @param m 消息内容
	 */
	public void handle(String product, MOMessage m) throws Exception;

}
