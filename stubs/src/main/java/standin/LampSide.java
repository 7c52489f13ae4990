/*
 * Stand-in for the operator gateways' LAMP side: a LampServerAdapter on gateway.host:gateway.lamp.port
 * that answers GET_MO_FROM_OUT_GATEWAY from the in-memory MO queue and takes SEND_MT_TO_OUT_GATEWAY
 * (logged one line per MT). With gateway.lamp.push=true it pushes each queued MO with
 * SEND_MO_TO_INNER_GATEWAY_REQ on the connection of the receiver that last asked, and leaves
 * GET_MO_FROM_OUT_GATEWAY unanswered.
 */
package standin;

import com.brivavex.ms.lamp.LampServerAdapter;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.GET_MO_FROM_OUT_GATEWAY_RESP;
import com.brivavex.ms.lamp.message.MessageFactory;
import com.brivavex.ms.lamp.message.SEND_MO_TO_INNER_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_REQ;
import com.brivavex.ms.lamp.message.SEND_MT_TO_OUT_GATEWAY_RESP;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.MessageLogFormatter;
import com.brivavex.tools.transport.Connection;
import com.brivavex.tools.transport.ConnectionException;
import com.brivavex.tools.transport.RequestMessage;
import com.brivavex.tools.transport.ResponseMessage;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public class LampSide extends LampServerAdapter implements Runnable {

	private static final Logger logger = Logger.getLogger(LampSide.class);

	MTLog mts;
	MOQueue mos;
	boolean push;
	volatile Connection receiver;

	public static LampSide start(MTLog mts, MOQueue mos) throws Exception {
		LampSide side = new LampSide();
		side.mts = mts;
		side.mos = mos;
		side.push = Boolean.parseBoolean(OperatorGatewayStandIn.setting("gateway.lamp.push", "false"));
		side.setAddress(OperatorGatewayStandIn.setting("gateway.host", "127.0.0.1"));
		side.setPort(Integer.parseInt(OperatorGatewayStandIn.setting("gateway.lamp.port", "7117")));
		side.afterPropertiesSet();
		if (side.push) new Thread(side, "Lamp-Push").start();
		logger.info("LAMP side on " + side.address + ":" + side.port + (side.push ? " (pushing MOs)" : ""));
		return side;
	}

	public ResponseMessage receiveRequestMessage(Connection conn, RequestMessage message) throws ConnectionException {
		String remoteHost = ((InetSocketAddress) conn.getChannel().socket().getRemoteSocketAddress()).getAddress().getHostAddress();
		try {
			if (message instanceof GET_MO_FROM_OUT_GATEWAY_REQ) {
				receiver = conn;
				if (push) return null;
				GET_MO_FROM_OUT_GATEWAY_REQ req = (GET_MO_FROM_OUT_GATEWAY_REQ) message;
				return new GET_MO_FROM_OUT_GATEWAY_RESP(req.getSequnceNum(), mos.getMOMessage("all-product", req.getTimeOut(), remoteHost));
			} else if (message instanceof SEND_MT_TO_OUT_GATEWAY_REQ) {
				SEND_MT_TO_OUT_GATEWAY_REQ req = (SEND_MT_TO_OUT_GATEWAY_REQ) message;
				mts.messageArrived(req.getMTMessage());
				return new SEND_MT_TO_OUT_GATEWAY_RESP(req.getSequnceNum(), null);
			}
			return null;
		} catch (Exception e) {
			throw new ConnectionException(message.getTypeDescription() + ": " + e, e);
		}
	}

	/** moves the queued MOs to the receiver's connection while one is open */
	public void run() {
		while (true) {
			try {
				Connection conn = receiver;
				if (conn == null || conn.isClosed()) {
					Thread.sleep(1000);
					continue;
				}
				MOMessage mo = mos.getMOMessage("all-product", 1000, "lamp-push");
				if (mo == null) continue;
				conn.writeMessage(new SEND_MO_TO_INNER_GATEWAY_REQ(MessageFactory.nextSequnceNum(), mo));
				logger.info("MO pushed to=" + conn.getChannel().socket().getRemoteSocketAddress() + " " + MessageLogFormatter.format(mo));
			} catch (Exception e) {
				logger.warn("MO push failed: " + e);
			}
		}
	}
}
