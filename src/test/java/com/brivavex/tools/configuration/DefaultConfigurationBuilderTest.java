/*
 * The first test parses a GBK document holding entity escapes, Chinese text, quotes, an empty
 * element and an attribute-only element. It checks a few decoded values, serializes the tree into
 * a stream that records whether close is called, and parses the output again. assertTreeEquals
 * then compares the two trees node by node. The second test uses a standalone node to show how
 * missing attributes and missing children behave.
 */
package com.brivavex.tools.configuration;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;

import org.junit.Test;

public class DefaultConfigurationBuilderTest {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"GBK\"?>\n"
			+ "<operator-node-config version=\"1\">\n"
			+ "  <operator id=\"cmcc\" new-sp-code=\"1066\" display-name=\"中国移动 &amp; &lt;x&gt;\">\n"
			+ "    <price>200</price>\n"
			+ "    <remark>备注 \"引号\"</remark>\n"
			+ "    <empty/>\n"
			+ "  </operator>\n"
			+ "  <operator id=\"unicom\"/>\n"
			+ "</operator-node-config>\n";

	@Test
	public void buildSerializeBuildKeepsTheTree() throws Exception {
		DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
		// The bytes are encoded as GBK to match the document's own encoding declaration.
		Configuration root = builder.build(new ByteArrayInputStream(XML.getBytes("GBK")));
		Configuration cmcc = root.getChildren("operator")[0];
		assertEquals("中国移动 & <x>", cmcc.getAttribute("display-name"));
		assertEquals(200, cmcc.getChild("price").getValueAsInteger());
		assertEquals("备注 \"引号\"", cmcc.getChild("remark").getValue(null));

		final boolean[] closed = new boolean[1];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The anonymous subclass records close instead of closing, so the next assertion shows the
		// serializer leaves the caller's stream open.
		new DefaultConfigurationSerializer().serialize(new FilterOutputStream(bout) {
			public void close() {
				closed[0] = true;
			}
		}, root);
		assertFalse(closed[0]);
		// The output is decoded as GBK before checking that it starts with an XML declaration.
		assertTrue(bout.toString("GBK").startsWith("<?xml"));

		// The re-parse reads the raw bytes, so it relies on the serializer's own encoding
		// declaration.
		assertTreeEquals(root, builder.build(new ByteArrayInputStream(bout.toByteArray())));
	}

	/** Compares names, attributes, values and children recursively. */
	private static void assertTreeEquals(Configuration a, Configuration b) throws Exception {
		assertEquals(a.getName(), b.getName());
		// Every attribute of a must have the same value in b, and the count check below rules out
		// extra attributes in b.
		for (String n : ((DefaultConfiguration) a).getAttributeNames()) assertEquals(a.getAttribute(n), b.getAttribute(n));
		assertEquals(((DefaultConfiguration) a).getAttributeNames().length, ((DefaultConfiguration) b).getAttributeNames().length);
		// The default null is used for both nodes, so elements without text compare equal.
		assertEquals(a.getValue(null), b.getValue(null));
		assertEquals(a.getChildren().length, b.getChildren().length);
		// Children are matched by position, so serialization has to keep their order.
		for (int i = 0; i < a.getChildren().length; i++) assertTreeEquals(a.getChildren()[i], b.getChildren()[i]);
	}

	@Test
	public void absentAttributeThrowsAndAbsentChildIsEmptyOrNull() throws Exception {
		Configuration c = new DefaultConfiguration("channel", "-");
		try {
			c.getAttribute("status");
			fail();
		} catch (ConfigurationException expected) {
		}
		// A missing child still yields a node that can be chained, and its value falls back to the
		// given default "x".
		assertEquals("x", c.getChild("a").getChild("b").getValue("x"));
		// With false as the second argument, a missing child is null instead.
		assertNull(c.getChild("a", false));
	}
}
