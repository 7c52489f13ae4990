/*
 * Stores named attributes that a service reads and writes across the MO messages of one mobile,
 * along with creation, access and inactivity timing.
 */
package com.brivavex.ms.client.mo;

import java.util.Enumeration;

/**
 * Per-mobile session handed to MOSessionEnabled services.
 */
public interface MOSession
{

	String getId();

	long getCreationTime();

	long getLastAccessedTime();

	int getMaxInactiveInterval();

	void setMaxInactiveInterval(int seconds);

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	void removeAttribute(String name);

	Enumeration getAttributeNames();

	boolean isNew();

	void invalidate();

	void setAccess(long now);
}
