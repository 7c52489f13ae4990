/*
 * Stand-in for the operator gateways' BEEP side: one BeepServer on gateway.host:gateway.beep.port
 * with the project's own profiles, the MT profile (send_mt, answered "ok" and logged) and the MO
 * profile (send_mo fills the in-memory MO queue, get_mo and query_info read it).
 */
package standin;

import com.brivavex.ms.beep.BeepMsProfile;
import com.brivavex.ms.beep.BeepServer;
import com.brivavex.ms.server.mo.inner.BeepMOGateway;
import com.brivavex.ms.server.mt.inner.BeepMTGateway;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class BeepSide {

	private static final Logger logger = Logger.getLogger(BeepSide.class);

	/** the clients' default profile URIs (BeepMTTransport, BeepMOTransport) */
	public static final String MT_URI = "beep://brivavex.com/mt";
	public static final String MO_URI = "beep://mo-gateway.example/mo";

	public static BeepServer start(MTLog mts, MOQueue mos) throws Exception {
		BeepMTGateway mt = new BeepMTGateway();
		mt.setUri(MT_URI);
		mt.setMessageArrivedListener(mts);
		BeepMOGateway mo = new BeepMOGateway();
		mo.setUri(MO_URI);
		mo.setMessageArrivedListener(mos);
		BeepServer server = new BeepServer();
		String host = OperatorGatewayStandIn.setting("gateway.host", "127.0.0.1");
		int port = Integer.parseInt(OperatorGatewayStandIn.setting("gateway.beep.port", "7116"));
		server.setAddress(host);
		server.setPort(port);
		server.setProfileList(Arrays.<BeepMsProfile>asList(mt, mo));
		server.init();
		logger.info("BEEP side on " + host + ":" + port + " [" + MT_URI + "] [" + MO_URI + "]");
		return server;
	}
}
