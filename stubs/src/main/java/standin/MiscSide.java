/*
 * Stand-in for the CMCC MISC (DSMP) reverse-unsubscribe endpoint, the node's reverse-unsub-url:
 * takes the UnSubscribeServiceReq SOAP post and answers UnSubscribeServiceResp with the request's
 * TransactionID and Version, hRet 0 (4000, invalid MsgType, for any other message).
 */
package standin;

import com.brivavex.tools.text.XmlUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MiscSide implements HttpHandler {

	private static final Logger logger = Logger.getLogger(MiscSide.class);

	public void handle(HttpExchange ex) throws IOException {
		try {
			Element req = XmlUtil.loadString(new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getDocumentElement();
			String tx = XmlUtil.getFirstTextByName(req, "TransactionID");
			String msgType = XmlUtil.getFirstTextByName(req, "MsgType");
			String version = XmlUtil.getFirstTextByName(req, "Version");
			int hRet = "UnSubscribeServiceReq".equals(msgType) ? 0 : 4000;
			logger.info("MISC " + msgType + " tx=" + tx + " mobile=" + XmlUtil.getFirstTextByName(XmlUtil.getFirstChildrenByName(req, "FeeUser_ID"), "MSISDN")
					+ " service=" + XmlUtil.getFirstTextByName(req, "SPServiceID") + " hRet=" + hRet);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			HttpSide.reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<SOAP-ENV:Header><TransactionID xmlns=\"http://www.monternet.com/dsmp/schemas/\">" + tx + "</TransactionID></SOAP-ENV:Header>"
					+ "<SOAP-ENV:Body><UnSubscribeServiceResp xmlns=\"http://www.monternet.com/dsmp/schemas/\"><MsgType>UnSubscribeServiceResp</MsgType>"
					+ "<Version>" + version + "</Version><hRet>" + hRet + "</hRet></UnSubscribeServiceResp></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		} catch (Exception e) {
			logger.error("MISC bad request", e);
			HttpSide.reply(ex, 400, "bad request");
		}
	}
}
