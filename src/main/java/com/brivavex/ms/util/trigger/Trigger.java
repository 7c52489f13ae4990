/*
 * Abstract base that holds a command and a toicp pattern, and leaves matching to subclasses.
 */
package com.brivavex.ms.util.trigger;

import java.util.Locale;

public abstract class Trigger {
	protected String m_cmd;
	protected String m_toicp;

	abstract public boolean match(String cmd,String toicp);

	public String getCmd() { return m_cmd; }
	public String getToicp() { return m_toicp; }
	protected void setCmd(String cmd) { m_cmd = cmd; }
	protected void setToicp(String toicp) { m_toicp  = toicp; }

	/**
	 * Compares only the stored strings, not the subclass or exactness flags, so ExactTrigger
	 * patterns "get*" and "get" (both storing "GET") are equal.
	 */
	public boolean equals(Object o) {
		if(o instanceof Trigger) {
			Trigger t = (Trigger)o;
			if(getCmd().equalsIgnoreCase(t.getCmd()) && 
				getToicp().equalsIgnoreCase(t.getToicp())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lower-cases before hashing so that ASCII strings differing only in case hash alike, in step
	 * with equals.
	 */
	public int hashCode() {
		return m_cmd.toLowerCase(Locale.ROOT).hashCode() + m_toicp.toLowerCase(Locale.ROOT).hashCode();
	}

	public String toString() {
		return m_cmd + "->" + m_toicp;
	}
}
