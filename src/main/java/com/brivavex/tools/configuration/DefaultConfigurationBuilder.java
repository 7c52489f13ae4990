/*
 * Turns an XML byte stream into a DefaultConfiguration tree with a SAX handler that keeps a stack
 * of open elements and a parallel stack of text buffers. Each start tag makes a node, hangs it
 * under the innermost open one (or makes it the root) and pushes it. Each end tag pops both stacks
 * and stores the trimmed text. The public overloads differ only in how the stream is opened and
 * which location the nodes carry.
 */
package com.brivavex.tools.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a DefaultConfiguration tree with the JDK's SAX parser. Element and attribute names are
 * kept as written (prefixes included); an element's value is its trimmed text, none when blank.
 * The parser reads the bytes, so the XML declaration's encoding is honoured.
 */
public class DefaultConfigurationBuilder {

	private final SAXParserFactory factory = SAXParserFactory.newInstance();

	public Configuration build(InputStream in) throws ConfigurationException, IOException, SAXException {
		// The caller keeps the stream and must close it; nodes built this way carry "-" as their
		// location.
		return build(new InputSource(in), "-");
	}

	/** path is a file path. */
	public Configuration build(String path) throws ConfigurationException, IOException, SAXException {
		return buildFromFile(new File(path));
	}

	public Configuration buildFromFile(File file) throws ConfigurationException, IOException, SAXException {
		InputStream in = new FileInputStream(file);
		try {
			return build(new InputSource(in), file.getPath());
		} finally {
			in.close();
		}
	}

	public Configuration buildFromFile(String file) throws ConfigurationException, IOException, SAXException {
		return buildFromFile(new File(file));
	}

	private Configuration build(InputSource source, final String location) throws IOException, SAXException {
		final List<DefaultConfiguration> stack = new ArrayList<DefaultConfiguration>();
		final List<StringBuilder> texts = new ArrayList<StringBuilder>();
		final DefaultConfiguration[] root = new DefaultConfiguration[1];
		DefaultHandler handler = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				DefaultConfiguration c = new DefaultConfiguration(qName, location);
				for (int i = 0; i < atts.getLength(); i++) {
					c.setAttribute(atts.getQName(i), atts.getValue(i));
				}
				if (stack.isEmpty()) root[0] = c;
				else stack.get(stack.size() - 1).addChild(c);
				stack.add(c);
				texts.add(new StringBuilder());
			}

			public void characters(char[] ch, int start, int length) {
				// Text goes to the innermost open element only, and pieces split by child tags
				// join together: <a>x<b/>y</a> gives a the value "xy".
				texts.get(texts.size() - 1).append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				DefaultConfiguration c = stack.remove(stack.size() - 1);
				String v = texts.remove(texts.size() - 1).toString().trim();
				if (v.length() > 0) c.setValue(v);
			}
		};
		try {
			factory.newSAXParser().parse(source, handler);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			// Wrapped so callers only deal with the declared SAX and I/O exceptions.
			throw new SAXException(e);
		}
		// Holds the first element started, which is the document's root element.
		return root[0];
	}
}
