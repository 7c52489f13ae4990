/*
 * Declares a named filter whose doFilter takes an MO message and a debug flag and returns an MO
 * message.
 */
package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.message.MOMessage;

/**
 * 输入MOMessage时的一个过滤器，可以根据具体的业务逻辑需求来操作MO消息
 *
 */
public interface MOFilter {

	public String getName();
	
	/**
	 * doFilter 接口能够根据mo消息的业务逻辑操作MO消息。
	 */
	public MOMessage doFilter(MOMessage message, boolean debug);
}
