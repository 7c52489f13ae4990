package com.brivavex.tools.configuration;

/**
 * One XML element: name, attributes, child elements and a text value.
 */
public interface Configuration {

	String getName();

	/** Throws when the attribute is absent. */
	String getAttribute(String name) throws ConfigurationException;

	String getAttribute(String name, String def);

	boolean getAttributeAsBoolean(String name) throws ConfigurationException;

	boolean getAttributeAsBoolean(String name, boolean def);

	int getAttributeAsInteger(String name) throws ConfigurationException;

	int getAttributeAsInteger(String name, int def);

	long getAttributeAsLong(String name, long def);

	/** Never null: an absent child comes back as a new empty node (not added). */
	Configuration getChild(String name);

	/** Null when absent and create is false. */
	Configuration getChild(String name, boolean create);

	/** All children in document order. */
	Configuration[] getChildren();

	/** Children named name; empty array when none. */
	Configuration[] getChildren(String name);

	String getValue(String def);

	int getValueAsInteger() throws ConfigurationException;

	int getValueAsInteger(int def);

	boolean getValueAsBoolean(boolean def);

	/** A null value removes the attribute. */
	void setAttribute(String name, String value);

	void addChild(Configuration child);
}
