/*
 * Walks a DefaultConfiguration tree depth first and prints each node as an element. Attributes
 * come out in their stored order, followed by the escaped value and then the children, one tab
 * deeper. Every node must be a DefaultConfiguration, since the writer casts each one to reach its
 * package-private attribute names and raw value.
 */
package com.brivavex.tools.configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.xml.sax.SAXException;

/**
 * Writes a DefaultConfiguration tree as XML in the platform charset, declared in the XML
 * declaration; characters that charset cannot hold are written as character references.
 * The stream is flushed, never closed.
 */
public class DefaultConfigurationSerializer {

	public void serialize(OutputStream out, Configuration conf) throws SAXException, IOException, ConfigurationException {
		Charset cs = Charset.defaultCharset();
		Writer w = new OutputStreamWriter(out, cs);
		w.write("<?xml version=\"1.0\" encoding=\"" + cs.name() + "\"?>\n");
		write(w, (DefaultConfiguration) conf, "", cs.newEncoder());
		w.flush();
	}

	public void serializeToFile(File file, Configuration conf) throws SAXException, IOException, ConfigurationException {
		OutputStream out = new FileOutputStream(file);
		try {
			serialize(out, conf);
		} finally {
			out.close();
		}
	}

	private void write(Writer w, DefaultConfiguration c, String indent, CharsetEncoder enc) throws IOException {
		w.write(indent + "<" + c.getName());
		for (String n : c.getAttributeNames()) {
			w.write(" " + n + "=\"" + escape(c.getAttribute(n, ""), enc) + "\"");
		}
		Configuration[] children = c.getChildren();
		String value = c.getValue();
		// A node with neither children nor value becomes <name .../>; a value with no children
		// stays on one line, as in <port>80</port>.
		if (children.length == 0 && value == null) {
			w.write("/>\n");
			return;
		}
		w.write(">");
		if (value != null) w.write(escape(value, enc));
		if (children.length > 0) {
			w.write("\n");
			for (Configuration child : children) write(w, (DefaultConfiguration) child, indent + "\t", enc);
			w.write(indent);
		}
		w.write("</" + c.getName() + ">\n");
	}

	private static String escape(String s, CharsetEncoder enc) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c < ' ' || Character.isSurrogate(c) || !enc.canEncode(c)) sb.append("&#").append(s.codePointAt(i)).append(';');
			else sb.append(c);
			if (Character.isHighSurrogate(c)) i++;
		}
		return sb.toString();
	}
}
