/*
 * Stands in for the operator gateway over LAMP. The constructor sets the address and port and runs
 * the adapter's initialization. receiveRequestMessage then sorts each incoming request. A send-MT
 * request has its MT added to mts and gets a response with a null second argument. Any other
 * request is cast to a get-MO request: its connection is recorded in askers, and the call blocks
 * for up to the request's timeout for an MO from mos. Tests feed mos and drain mts and askers from
 * their own threads, which is why all three are thread-safe queues.
 */
package com.brivavex.ms.server.mt.outer;

import com.brivavex.ms.ServerContext;
import com.brivavex.ms.lamp.LampServerAdapter;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_RESP;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The operator gateway's LAMP side in the tests, on the server's gateway.lamp.port: hands out the
 * MOs put in, records the MTs delivered and the connections of the receivers that asked.
 */
public class LampGatewayDouble extends LampServerAdapter {

	/**
	 * Filled by tests; when it stays empty for the whole timeout, the get-MO response carries
	 * null.
	 */
	public final BlockingQueue<MOMessage> mos = new LinkedBlockingQueue<MOMessage>();
	public final BlockingQueue<MTMessage> mts = new LinkedBlockingQueue<MTMessage>();
	/**
	 * Every get-MO request adds its connection, so the same connection appears once per request.
	 */
	public final BlockingQueue<Connection> askers = new LinkedBlockingQueue<Connection>();

	public LampGatewayDouble() throws Exception {
		setAddress("127.0.0.1");
		setPort(ServerContext.port("gateway.lamp.port"));
		// Called only after setAddress and setPort so that initialization sees both values.
		afterPropertiesSet();
	}

	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		try {
			if (message instanceof SEND_MT_TO_OUT_GATEWAY_REQ) {
				mts.add(((SEND_MT_TO_OUT_GATEWAY_REQ) message).getMTMessage());
				// The response reuses the request's sequence number so the caller can pair it with
				// its request.
				return new SEND_MT_TO_OUT_GATEWAY_RESP(message.getSequnceNum(), null);
			}
			// A request of any third type fails this cast; the catch below turns the
			// ClassCastException into a ConnectionException.
			GET_MO_FROM_OUT_GATEWAY_REQ req = (GET_MO_FROM_OUT_GATEWAY_REQ) message;
			askers.add(conn);
			// poll blocks the thread handling this connection for getTimeOut() milliseconds at
			// most and yields null if no MO was put in.
			return new GET_MO_FROM_OUT_GATEWAY_RESP(req.getSequnceNum(), mos.poll(req.getTimeOut(), TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			// Every failure, including an interrupted poll, reaches the caller as a
			// ConnectionException that wraps the cause.
			throw new ConnectionException(e.toString(), e);
		}
	}
}
