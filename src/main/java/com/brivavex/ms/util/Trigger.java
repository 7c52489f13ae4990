/*
 * Abstract base for command triggers: subclasses set the command pattern, the toicp pattern and
 * the case flag in their constructors and implement match. Equality and hashing use the stored
 * patterns, not the way they match.
 */
package com.brivavex.ms.util;

import java.util.Locale;

public abstract class Trigger
{

	/**
	 * 比较触发器是否与给定参数相匹配
	 * @param cmd String 命令
	 * @param toicp String 发送到的IProvider的id
	 * @param ignoreCase boolean 是否忽略大小写
	 * @return boolean
	 */
	abstract public boolean match(String cmd,String toicp,boolean ignoreCase);

	protected String m_cmd;
	protected String m_toicp;

	/**
	 * 是否忽略命令的大小写
	 */
	protected boolean ignoreCase;

	public String getCmd()
	{
		return m_cmd;
	}

	public String getToicp()
	{
		return m_toicp;
	}

	protected void setCmd(String cmd)
	{
		m_cmd = cmd;
	}

	protected void setToicp(String toicp)
	{
		m_toicp = toicp;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof Trigger)
		{
			Trigger t = (Trigger)o;

			// The command is compared with this trigger's case rule, and the toicp is always
			// compared without case.
			if ( (ignoreCase?getCmd().equalsIgnoreCase(t.getCmd()):getCmd().equals(t.getCmd())) && getToicp().equalsIgnoreCase(t.getToicp()) )
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// Lower-cases both parts so that triggers equals treats as equal get the same hash.
		return m_cmd.toLowerCase(Locale.ROOT).hashCode() + m_toicp.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString()
	{
		// For example, "AB->1000[true]".
		return m_cmd + "->" + m_toicp + "[" + ignoreCase + "]";
	}
}
