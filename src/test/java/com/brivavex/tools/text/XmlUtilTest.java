/*
 * Parses a SOAP-style string with namespace prefixes. Lookups match on the local name, so "Body"
 * finds soap:Body. Found text is trimmed, and a missing child gives null. An element that holds
 * only elements gives "", and getChildrenByName sees direct children only.
 */
package com.brivavex.tools.text;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlUtilTest {

	@Test
	public void namesMatchByLocalNameAndAbsentTextFallsBack() throws Exception {
		Element root = XmlUtil.loadString("<soap:Envelope xmlns:soap=\"urn:s\" xmlns:ns1=\"urn:n\"><soap:Body>"
				+ "<ns1:req><para><userID> 13900000000 </userID></para></ns1:req></soap:Body></soap:Envelope>").getDocumentElement();
		Element body = XmlUtil.getFirstChildrenByName(root, "Body");
		// The spaces around the number in the XML are trimmed away.
		assertEquals("13900000000", XmlUtil.getFirstTextByName(XmlUtil.getFirstChildrenByName(body, "para"), "userID"));
		assertNull(XmlUtil.getFirstTextByName(body, "productID"));
		// para holds only the userID element, so its own text is empty rather than null.
		assertEquals("", XmlUtil.getChildText(body, "para"));
		// para sits below Body, not directly under the root, so it is not found here.
		assertEquals(0, XmlUtil.getChildrenByName(root, "para").length);
	}
}
