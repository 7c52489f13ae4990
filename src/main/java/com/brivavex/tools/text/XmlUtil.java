package com.brivavex.tools.text;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Element names are matched by local name, any prefix ignored. The "First" lookups search all
 * descendants depth first; the others look at direct children only.
 */
public class XmlUtil {

	public static Document load(InputStream in) throws Exception {
		return newFactory().newDocumentBuilder().parse(in);
	}

	public static Document loadString(String s) throws Exception {
		return newFactory().newDocumentBuilder().parse(new InputSource(new StringReader(s)));
	}

	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f;
	}

	private static boolean nameIs(Node n, String name) {
		if (n.getNodeType() != Node.ELEMENT_NODE) return false;
		String s = n.getNodeName();
		return s.substring(s.indexOf(':') + 1).equals(name);
	}

	/** The first descendant element named name, or null. */
	public static Element getFirstChildrenByName(Element e, String name) {
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (nameIs(n, name)) return (Element) n;
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element r = getFirstChildrenByName((Element) n, name);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** Trimmed text of the first descendant named name, or null. */
	public static String getFirstTextByName(Element e, String name) {
		Element c = getFirstChildrenByName(e, name);
		return c == null ? null : getText(c).trim();
	}

	public static Element[] getChildrenByName(Element e, String name) {
		List<Element> l = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nameIs(nl.item(i), name)) l.add((Element) nl.item(i));
		}
		return l.toArray(new Element[l.size()]);
	}

	/** The first direct child named name, or null. */
	public static Element getChildByName(Element e, String name) {
		Element[] es = getChildrenByName(e, name);
		return es.length == 0 ? null : es[0];
	}

	/** Trimmed text of the first direct child named name, "" when absent. */
	public static String getChildText(Element e, String name) {
		Element c = getChildByName(e, name);
		return c == null ? "" : getText(c).trim();
	}

	/** The element's own text and CDATA children joined (DOM level 1, so SAAJ elements work). */
	public static String getText(Element e) {
		StringBuilder sb = new StringBuilder();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
		}
		return sb.toString();
	}
}
