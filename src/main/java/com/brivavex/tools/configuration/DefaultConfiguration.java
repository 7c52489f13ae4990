/*
 * Holds one parsed XML element in memory. Attributes sit in a LinkedHashMap that keeps the order
 * names were first set, and children sit in a list in the order they were added. The typed getters
 * all go through getAttribute or the raw value and then toInteger or toBoolean, so every parse
 * error names the element and its location. Each getter that takes a default turns that error into
 * the default.
 */
package com.brivavex.tools.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultConfiguration implements Configuration {

	private final String name;
	/**
	 * Where the element came from; it only appears in error messages and is copied into nodes that
	 * getChild creates.
	 */
	private final String location;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Configuration> children = new ArrayList<Configuration>();
	private String value;

	public DefaultConfiguration(String name, String location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	/** Attribute names in the order they were set (used by the serializer). */
	String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	public String getAttribute(String n) throws ConfigurationException {
		String v = attributes.get(n);
		if (v == null) throw new ConfigurationException("No attribute \"" + n + "\" in <" + name + "> at " + location);
		return v;
	}

	public String getAttribute(String n, String def) {
		String v = attributes.get(n);
		return v == null ? def : v;
	}

	public boolean getAttributeAsBoolean(String n) throws ConfigurationException {
		return toBoolean(getAttribute(n), n);
	}

	public boolean getAttributeAsBoolean(String n, boolean def) {
		try {
			return getAttributeAsBoolean(n);
		} catch (ConfigurationException e) {
			return def;
		}
	}

	public int getAttributeAsInteger(String n) throws ConfigurationException {
		return toInteger(getAttribute(n), n);
	}

	public int getAttributeAsInteger(String n, int def) {
		try {
			return getAttributeAsInteger(n);
		} catch (ConfigurationException e) {
			return def;
		}
	}

	/**
	 * Unlike the int getter, any failure here yields def, including a missing attribute or text
	 * such as "12.5"; " 300 " gives 300 after trimming.
	 */
	public long getAttributeAsLong(String n, long def) {
		try {
			return Long.parseLong(getAttribute(n).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public Configuration getChild(String n) {
		return getChild(n, true);
	}

	public Configuration getChild(String n, boolean create) {
		for (Configuration c : children) {
			if (c.getName().equals(n)) return c;
		}
		// On a miss with create true, the fresh node gets this node's location but is not added to
		// children, so changes made to it do not reach this tree.
		return create ? new DefaultConfiguration(n, location) : null;
	}

	public Configuration[] getChildren() {
		return children.toArray(new Configuration[children.size()]);
	}

	public Configuration[] getChildren(String n) {
		List<Configuration> l = new ArrayList<Configuration>();
		for (Configuration c : children) {
			if (c.getName().equals(n)) l.add(c);
		}
		return l.toArray(new Configuration[l.size()]);
	}

	/** The raw value, null when none (used by the serializer). */
	String getValue() {
		return value;
	}

	public String getValue(String def) {
		return value == null ? def : value;
	}

	public int getValueAsInteger() throws ConfigurationException {
		return toInteger(value, "value");
	}

	public int getValueAsInteger(int def) {
		try {
			return getValueAsInteger();
		} catch (ConfigurationException e) {
			return def;
		}
	}

	public boolean getValueAsBoolean(boolean def) {
		try {
			return toBoolean(value, "value");
		} catch (ConfigurationException e) {
			return def;
		}
	}

	/**
	 * Setting an existing name replaces the value but keeps the name's original place in the order
	 * the serializer writes.
	 */
	public void setAttribute(String n, String v) {
		if (v == null) attributes.remove(n);
		else attributes.put(n, v);
	}

	public void addChild(Configuration child) {
		children.add(child);
	}

	public void setValue(String v) {
		this.value = v;
	}

	private int toInteger(String s, String what) throws ConfigurationException {
		try {
			// A null string throws on trim and lands in the catch too, so a missing value reports
			// [null]; " 7 " parses to 7, while "7a" fails.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new ConfigurationException("<" + name + "> " + what + " [" + s + "] is not an integer at " + location);
		}
	}

	private boolean toBoolean(String s, String what) throws ConfigurationException {
		// Case is ignored, so "TRUE" is true; anything else, including null or "yes", throws.
		if ("true".equalsIgnoreCase(s)) return true;
		if ("false".equalsIgnoreCase(s)) return false;
		throw new ConfigurationException("<" + name + "> " + what + " [" + s + "] is not a boolean at " + location);
	}
}
