/*
 * Receives a SOAP order-relation update notification over HTTP and always answers with a fixed
 * SOAP reply carrying resultCode 0. It reads the body as UTF-8 and parses it with external
 * entities and DTDs disabled. It then follows the request's href to the matching multiRef element.
 * Integer fields are resolved through a further multiRef href lookup in getIntValue, and the
 * record is logged. Reply namespaces default to the two fields but are replaced by any that the
 * request declares. If an exception occurs, a reply is still written if recordSequenceId was
 * already read; otherwise the response body stays empty.
 */
package com.brivavex.ms.server.logic.provision.unicom;

import com.brivavex.tools.text.StringUtil;
import com.brivavex.tools.text.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * <pre>
 *  VAC接口_用户业务变更通知接口。
 * </pre>
 *
 */
public class SyncNotifyServlet extends HttpServlet {

	private Logger logger = Logger.getLogger(SyncNotifyServlet.class);

	/**
	 * Namespaces echoed in the reply when the request does not declare its own.
	 */
	private String xmlnsNs1 = "http://soap.bossagent.vac.unicom.com";

	/**
	 * Default for the namespace of the reply's multiRef type, replaced by an xmlns:ns2 declared on
	 * the matched request multiRef.
	 */
	private String xmlnsNs2 = "http://req.sync.soap.bossagent.vac.unicom.com";

	/**
	 * @see HttpServlet#service(HttpServletRequest, HttpServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		long runTime = System.currentTimeMillis();
		String succRet = "0";
		int reqType = 0;
		String recordSequenceId = null;
		String ns1 = xmlnsNs1;
		String ns2 = xmlnsNs2;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int n = 0;
			// Copies the request body in 1024-byte chunks until end of stream, so a body of any
			// length is read in full before parsing.
			while ((n = request.getInputStream().read(bytes)) != -1) {
				os.write(bytes, 0, n);
			}
			logger.debug("[receive] [" + os.toString("UTF-8") + "] [" + runTime + "ms]" + "[-]");

			String requestContent = os.toString("UTF-8");
			Document doc = parseXml(requestContent);
			Element root = doc.getDocumentElement();
			Element body = XmlUtil.getFirstChildrenByName(root, "Body");
			Element orderRelationUpdateNotify = XmlUtil.getFirstChildrenByName(body, "orderRelationUpdateNotify");
			if (orderRelationUpdateNotify != null) {
				// DOM getAttribute returns "" for an absent attribute, hence the length check
				// instead of a null check.
				String declaredNs1 = orderRelationUpdateNotify.getAttribute("xmlns:ns1");
				if (declaredNs1.length() > 0) ns1 = declaredNs1;
			}
			Element orderRelationUpdateNotifyRequest = XmlUtil.getFirstChildrenByName(orderRelationUpdateNotify, "orderRelationUpdateNotifyRequest");
			String requestId = null;
			// A reference such as "#id1" becomes "id1" by dropping the first character. Without an
			// href, "id0" is assumed.
			String href = orderRelationUpdateNotifyRequest.getAttribute("href");
			if (href.length() > 0) requestId = href.substring(1);
			if (requestId == null) requestId = "id0";
			Element[] multiRefs = XmlUtil.getChildrenByName(body, "multiRef");
			// Every multiRef whose id equals requestId is processed and answered, and multiRefs
			// that do not match are ignored.
			for (Element multiRef : multiRefs) {
				if (requestId.equals(multiRef.getAttribute("id"))) {
					String declaredNs2 = multiRef.getAttribute("xmlns:ns2");
					if (declaredNs2.length() > 0) ns2 = declaredNs2;
					recordSequenceId = XmlUtil.getFirstTextByName(multiRef, "recordSequenceId");
					// 只处理这一个节点
					int userIdType = getIntValue(multiRefs, XmlUtil.getFirstChildrenByName(multiRef, "userIdType").getAttribute("href").substring(1));
					int updateType = getIntValue(multiRefs, XmlUtil.getFirstChildrenByName(multiRef, "updateType").getAttribute("href").substring(1));
					String userId = XmlUtil.getFirstTextByName(multiRef, "userId");
					String serviceType = XmlUtil.getFirstTextByName(multiRef, "serviceType");
					String spId = XmlUtil.getFirstTextByName(multiRef, "spId");
					String productId = XmlUtil.getFirstTextByName(multiRef, "productId");
					String updateTime = XmlUtil.getFirstTextByName(multiRef, "updateTime");
					String linkId = XmlUtil.getFirstTextByName(multiRef, "linkId");
					String content = XmlUtil.getFirstTextByName(multiRef, "content");
					String effectiveDate = XmlUtil.getFirstTextByName(multiRef, "effectiveDate");
					String expireDate = XmlUtil.getFirstTextByName(multiRef, "expireDate");
					String time_stamp = XmlUtil.getFirstTextByName(multiRef, "time_stamp");
					String encodeStr = XmlUtil.getFirstTextByName(multiRef, "encodeStr");
					StringBuffer sb = new StringBuffer(); // 记录日志用
					sb.append(" [recordSequenceId=").append(recordSequenceId).append("] [").append("userIdType=").append(userIdType).append("] [").append("updateType=").append(updateType).append("] [").append("userId=").append(userId).append("] [").append("serviceType=")
							.append(serviceType).append("] [").append("spId=").append(spId).append("] [").append("productId=").append(productId).append("] [").append("updateTime=").append(updateTime).append("] [").append("linkId=").append(linkId).append("] [")
							.append("content=").append(content).append("] [").append("effectiveDate=").append(effectiveDate).append("] [").append("expireDate=").append(expireDate).append("] [").append("time_stamp=").append(time_stamp).append("] [").append("encodeStr=")
							.append(encodeStr).append("]");
					logger.info("[receive_notify]" + sb.toString());

					// 无论什么都立即回ok
					sendRes(response, recordSequenceId, ns1, ns2);
				}
			}
		} catch (Exception e) {
			logger.error("[receive-nodify] [error] [terminate] [Exception] [" + StringUtil.replace(e.getMessage(), " ", "_") + "]", e);
			//如果成功解析，还是要返回0
			if (recordSequenceId != null) {
				sendRes(response, recordSequenceId, ns1, ns2);
			}

		}

	}

	// 解析请求XML，不加载外部实体和外部DTD
	private static Document parseXml(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is on, and secure processing is enabled alongside the disabled
		// external entities and DTD loading.
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Scans every element, so if several share the id the last parsable one wins. A parse or DOM
	 * error is printed to stderr and leaves the previous value, starting from -1.
	 */
	private int getIntValue(Element[] multiRefs, String id) {
		int ret = -1;
		for (Element multiRef : multiRefs) {
			if (id.equals(multiRef.getAttribute("id"))) {
				try {
					ret = Integer.parseInt(multiRef.getTextContent().trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (DOMException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// 转义XML特殊字符，null原样返回
	private static String escapeXml(String s) {
		if (s == null) return null;
		// Each special character becomes its entity, for example "a<b&c" becomes "a&lt;b&amp;c".
		// The capacity is only a starting size.
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 立即返回正常回执信息
	 * 
	 * @param rsp
	 * @param recordSequenceId
	 */
	public void sendRes(HttpServletResponse rsp, String recordSequenceId, String ns1, String ns2) {
		try {
			ServletOutputStream sender = rsp.getOutputStream();
			rsp.addHeader("Content-Type", "text/xml;charset=\"UTF-8\"");
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n");
			sb.append("                  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
			sb.append("    <soapenv:Body>\n");
			sb.append("        <ns1:orderRelationUpdateNotifyResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"\n");
			sb.append("                                               xmlns:ns1=\"").append(escapeXml(ns1)).append("\">\n");
			// The reply always refers to id0, whatever id the request used.
			sb.append("            <orderRelationUpdateNotifyReturn href=\"#id0\"/>\n");
			sb.append("        </ns1:orderRelationUpdateNotifyResponse>\n");
			sb.append("        <multiRef id=\"id0\" soapenc:root=\"0\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"\n");
			sb.append("                  xsi:type=\"ns2:OrderRelationUpdateNotifyResponse\"\n");
			sb.append("                  xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"\n");
			sb.append("                  xmlns:ns2=\"").append(escapeXml(ns2)).append("\">\n");
			// escapeXml returns null for null, and StringBuffer.append then writes the literal
			// text "null" into the element.
			sb.append("            <recordSequenceId xsi:type=\"soapenc:string\">").append(escapeXml(recordSequenceId)).append("</recordSequenceId>\n");
			sb.append("            <resultCode xsi:type=\"xsd:int\">0</resultCode>\n");
			sb.append("        </multiRef>\n");
			sb.append("    </soapenv:Body>\n");
			sb.append("</soapenv:Envelope>");
			String content = sb.toString();
			byte[] data = content.getBytes("UTF-8");
			// The length comes from the UTF-8 bytes, not characters. For example, one Chinese
			// character in the sequence id adds 3 to the length.
			rsp.addHeader("Content-Length", Integer.toString(data.length));
			sender.write(data);
			sender.flush();
			logger.debug("[send_rsp] [success] [continue] [xmlcontent] [" + content + "]");
		} catch (IOException e) {
			logger.error("[send-rsp] [failed] [terminate] [IOException] [" + StringUtil.replace(e.getMessage(), " ", "_") + "]", e);
		}
	}
}
