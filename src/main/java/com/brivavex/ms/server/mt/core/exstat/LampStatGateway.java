/*
 * Answers requests on a Lamp server connection from a client that pulls statistics messages. Link
 * tests are echoed with their sequence number. A fetch request asks the configured
 * MessageArrivedListener for one message, passing the request's timeout and the caller's IP so the
 * listener can filter it; a failure there is answered with an empty payload rather than an error.
 * init must be called to confirm the listener was set, and other request types get a null
 * response.
 */
package com.brivavex.ms.server.mt.core.exstat;

import com.brivavex.ms.lamp.LampServerAdapter;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_REQ;
import com.brivavex.ms.lamp.message.ACTIVE_TEST_RESP;
import com.brivavex.ms.lamp.message.GET_MSG_FROM_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MSG_FROM_GATEWAY_RESP;
import com.brivavex.ms.server.logic.stat.MessageArrivedListener;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class LampStatGateway extends LampServerAdapter
{
	protected Logger logger = Logger.getLogger(LampStatGateway.class);

	protected MessageArrivedListener statMessageArrivedListener;

	public void setStatMessageArrivedListener(MessageArrivedListener msgArrivedListener)
	{
		this.statMessageArrivedListener = msgArrivedListener;
	}

	public void init() throws Exception
	{
		// Failing here at startup keeps receiveRequestMessage from dereferencing a null listener
		// on the first fetch.
		if (this.statMessageArrivedListener == null) { throw new Exception("statMessageArrivedListener is null,please check the configure file."); }
	}

	/**
	 * 处理接收到的消息
	 * @param conn Connection 消息的发送端的连接
	 * @param message RequestMessage 收到的请求消息
	 * @return ResponseMessage 返回的响应消息
	 * @throws ConnectionException
	 */
	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException{

		long startTime = System.currentTimeMillis();
		// Assumes the connection's channel is a SocketChannel; the resulting address string is
		// what the listener matches against its allow list.
		String remoteHost = ((InetSocketAddress) ((SocketChannel) conn.getChannel()).socket().getRemoteSocketAddress()).getAddress().getHostAddress();

		if (message instanceof ACTIVE_TEST_REQ) {
			ACTIVE_TEST_REQ req = (ACTIVE_TEST_REQ) message;
			ACTIVE_TEST_RESP res = new ACTIVE_TEST_RESP(req.getSequnceNum());
			if (logger.isDebugEnabled()) {
				logger.debug("[receive] [succ] [" + remoteHost + "] [" + req.getTypeDescription() + "] [" + res.getTypeDescription() + "] [" + (System.currentTimeMillis() - startTime) + "ms]");
			}
			return res;
		} else if (message instanceof GET_MSG_FROM_GATEWAY_REQ) {
			GET_MSG_FROM_GATEWAY_REQ req = (GET_MSG_FROM_GATEWAY_REQ) message;
			long timeout = req.getTimeOut();
			try {
				// With a StatisticsGateway as listener, a disallowed host throws here and the
				// client receives a null payload, the same payload it gets when no message arrives
				// before the timeout.
				Object obj = this.statMessageArrivedListener.getMessage(timeout, remoteHost);
				GET_MSG_FROM_GATEWAY_RESP res = new GET_MSG_FROM_GATEWAY_RESP(req.getSequnceNum(), obj);
				if (logger.isInfoEnabled()) {
					logger.info("[receive] [succ] [" + remoteHost + "] [" + req.getTypeDescription() + "] [" + res.getTypeDescription() + "] [" + (System.currentTimeMillis() - startTime) + "ms] -- " + obj);
				}
				return res;
			} catch (Exception e) {
				try {
					GET_MSG_FROM_GATEWAY_RESP res = new GET_MSG_FROM_GATEWAY_RESP(req.getSequnceNum(), null);
					logger.warn("[receive] [failed] [" + remoteHost + "] [" + req.getTypeDescription() + "] [" + res.getTypeDescription() + "] [" + (System.currentTimeMillis() - startTime) + "ms] -- ", e);
					return res;
				} catch (Exception e1) {
					logger.warn("[receive] [error] [" + remoteHost + "] [" + req.getTypeDescription() + "] [ConnectionException] [" + (System.currentTimeMillis() - startTime) + "ms] -- ", e1);
					// Only a failure while building the empty response reaches this point, and it
					// is reported to the caller as a ConnectionException.
					throw new ConnectionException("create SEND_MTMESSAGE_RES error: " + e1.getMessage());
				}
			}
		}

		// Unknown request types are logged and answered with null.
		logger.warn("[receive] [error] [" + remoteHost + "] [" + message.getTypeDescription() + "] [null] [" + (System.currentTimeMillis() - startTime) + "ms]");
		return null;
	}

}
