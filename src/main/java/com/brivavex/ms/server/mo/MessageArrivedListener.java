package com.brivavex.ms.server.mo;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MOMessage;

import java.util.Map;

/**
 * Remote entry points; every method takes the caller's address so the implementation can check it
 * against a whitelist before doing anything.
 */
public interface MessageArrivedListener {

	/**
	 * 模拟上行消息到达，此方法提供给SCS模拟上行使用。
	 * @param m 上行消息
	 * @param remoteHost 调用方的远程ip地址，用于白名单校验。
	 * @throws MSException
	 */
	public void sendMOMessage(MOMessage m,String remoteHost) throws MSException;
	
	/**
	 * 查询各队列中的消息数量。
	 * @param products 队列名称列表
	 * @param waitTime 队列均为空时的最长等待时间
	 * @param remoteHost 调用方的远程ip地址，用于白名单校验。
	 * @return 队列名称到消息数量的映射
	 * @throws MSException
	 */
	public Map queryQueuesInfo(String[] products,long waitTime,String remoteHost) throws MSException;

	/**
	 * 从队列中取出一条上行消息给SCS。
	 * @param products 队列名称
	 * @param timeout 方法在多长时间后过期返回。
	 * @param remoteHost SCS所在机器的远程ip地址，用于队列和机器绑定的白名单校验。
	 * @return 上行消息，超时时为null
	 */
	public MOMessage getMOMessage(String products, long timeout,
			String remoteHost) throws MSException;

	
}
