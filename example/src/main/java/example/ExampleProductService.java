package example;

import com.brivavex.ms.client.mo.MOSession;
import com.brivavex.ms.client.mo.MOSessionEnabled;
import com.brivavex.ms.client.mo.ProductService;
import com.brivavex.ms.client.mt.MTGateway;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.message.sms.mt.MTTextMessage;
import com.brivavex.ms.server.logic.product.FeeCategory;

import org.apache.log4j.Logger;

/**
 * The example's ProductService: answers each MO of its product with a free MT to the sender. The
 * sender's session counts the MOs it has sent.
 */
public class ExampleProductService implements ProductService, MOSessionEnabled {

	private static final Logger logger = Logger.getLogger(ExampleProductService.class);

	/** MOAgentImpl makes the service from its class name, so the gateway is handed over here */
	private static MTGateway mtGateway;

	private MOSession session;

	public static void setMTGateway(MTGateway gateway) {
		mtGateway = gateway;
	}

	public void setSession(MOSession session) {
		this.session = session;
	}

	public void service(String product, MOMessage mo) throws Exception {
		Integer count = (Integer) session.getAttribute("count");
		count = count == null ? 1 : count + 1;
		session.setAttribute("count", count);
		MTTextMessage mt = new MTTextMessage(mo.getSpId(), mo.getToicp(), product, FeeCategory.FREE.toString(),
				mo.getChannel(), mo.getFromMobile(), mo.getFromMobile(),
				"Got " + mo.getContentAsString() + " (your MO no. " + count + ")");
		mt.setLinkId(mo.getLinkId());
		mtGateway.send(mt);
		logger.info("[answer] [" + product + "] [" + mo.getFromMobile().getUserMobile() + "] [" + mt.getContentAsString() + "]");
	}
}
