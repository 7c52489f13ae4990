/*
 * Stand-in for the operator gateways' MT intake: every MT received is accepted and logged in one
 * line "MT to=... feecode=... feetype=... linkid=... content=...".
 */
package standin;

import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.mt.MessageArrivedListener;

import org.apache.log4j.Logger;

public class MTLog implements MessageArrivedListener {

	private static final Logger logger = Logger.getLogger(MTLog.class);

	public void messageArrived(MTMessage m) {
		String content = m.getContentAsString().replace("\r", "\\r").replace("\n", "\\n");
		logger.info("MT to=" + m.getToMobile().getUserMobile() + " feecode=" + m.getFeeCode() + " feetype=" + m.getFeeType()
				+ " linkid=" + m.getLinkId() + " content=" + content);
	}
}
