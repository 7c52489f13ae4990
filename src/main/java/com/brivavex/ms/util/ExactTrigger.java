/*
 * Matches a command and a toicp value against patterns where a trailing '*' means a prefix match
 * and anything else means an exact match. getTrigger parses the raw patterns, strips the '*',
 * records which parts are exact and, when case is ignored, stores the command upper-cased. match
 * then applies those choices to each incoming pair.
 */
package com.brivavex.ms.util;

public class ExactTrigger extends Trigger
{
	protected boolean m_cmdexact;
	protected boolean m_toicpexact;
	@Override
	public boolean match(String cmd, String toicp, boolean ignoreCase)
	{
		if (m_cmdexact) {
			//如果是要求精确匹配
			if (ignoreCase ? !cmd.equalsIgnoreCase(m_cmd) : !cmd.equals(m_cmd))
				return false;
		} else {
			//不是要求精确匹配
			if (ignoreCase ? !cmd.toUpperCase().startsWith(m_cmd.toUpperCase()) : !cmd.startsWith(m_cmd))
				return false;
		}
		//对toicp的比较
		if (m_toicpexact) {
			//如果需要精确匹配
			if (!toicp.equals(m_toicp))
				return false;
		} else {
			//不是需要精确匹配
			if (!toicp.startsWith(m_toicp))
				return false;
		}
		return true;
	}

	protected ExactTrigger(String cmd,boolean cmdexact,String toicp,boolean toicpexact,boolean ignoreCase)
	{
		m_cmd = cmd;
		m_toicp = toicp;
		m_cmdexact = cmdexact;
		m_toicpexact = toicpexact;
		this.ignoreCase = ignoreCase;
	}
	protected void setCmdExact(boolean exact)
	{
		m_cmdexact = exact;
	}
	public boolean getCmdExact()
	{
		return m_cmdexact;
	}

	protected void setToicpExact(boolean exact)
	{
		m_toicpexact = exact;
	}
	public boolean getToicpExact()
	{
		return m_toicpexact;
	}

	public static Trigger getTrigger(String cmd,String toicp)
	{
		// Defaults to ignoring case in the command.
		return getTrigger(cmd, toicp,true);
	}

	public static Trigger getTrigger(String cmd,String toicp,boolean ignoreCase)
	{
		boolean tmp_cmdexact;
		String tmp_cmd;

		// For example, getTrigger("ab*","1000",true) stores "AB" as a prefix and "1000" as exact,
		// so match("abc","1000",true) is true and match("abc","10002",true) is false. A bare "*"
		// leaves an empty prefix that every command starts with.
		if (cmd.endsWith("*")) {
			tmp_cmdexact = false;
			tmp_cmd = cmd.substring(0,cmd.length()-1);
			if(ignoreCase) {
				tmp_cmd = tmp_cmd.toUpperCase();
			}
		} else {
			tmp_cmdexact = true;
			if(ignoreCase) {
				tmp_cmd = cmd.toUpperCase();
			}else {
				tmp_cmd = cmd;
			}
		}

		boolean tmp_toicpexact;
		String tmp_toicp;

		if (toicp.endsWith("*")) {
			tmp_toicpexact = false;
			tmp_toicp = toicp.substring(0,toicp.length()-1);
		} else {
			tmp_toicpexact = true;
			tmp_toicp = toicp;
		}

		return new ExactTrigger(tmp_cmd,tmp_cmdexact,tmp_toicp,tmp_toicpexact,ignoreCase);
	}


}
