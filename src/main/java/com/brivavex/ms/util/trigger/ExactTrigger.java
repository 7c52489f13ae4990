/*
 * Tests a command and a toicp string against stored values, each compared either whole or as a
 * prefix, and stops at the first part that fails. getTrigger turns a trailing "*" into prefix
 * matching and stores the command upper-cased, and match upper-cases the incoming command, so only
 * the command comparison ignores case.
 */
package com.brivavex.ms.util.trigger;

public class ExactTrigger extends Trigger {
	protected boolean m_cmdexact;
	protected boolean m_toicpexact;

	public boolean match(String cmd,String toicp) {
		if(m_cmdexact) {
			if(!(cmd.toUpperCase().equals(m_cmd))) return false;
		}else {
			if(!(cmd.toUpperCase().startsWith(m_cmd))) return false;
		}
		if(m_toicpexact) {
			if(!(toicp.equals(m_toicp))) return false;
		}else {
			if(!(toicp.startsWith(m_toicp))) return false;
		}
		return true;
	}
	
	protected ExactTrigger(
		String cmd, boolean cmdexact,
		String toicp, boolean toicpexact
	) {
		m_cmd = cmd; m_toicp = toicp;
		m_cmdexact = cmdexact;
		m_toicpexact = toicpexact;
	}
	protected void setCmdExact(boolean exact) {
		m_cmdexact = exact;
	}
	public boolean getCmdExact() { return m_cmdexact; }
	protected void setToicpExact(boolean exact) {
		m_toicpexact = exact;
	}
	public boolean getToicpExact() { return m_toicpexact; }

	public static Trigger getTrigger(String cmd,String toicp) {
		String tmp_cmd; boolean tmp_cmdexact;
		// Only one trailing "*" is stripped: "get*" stores prefix "GET" and matches "getAll",
		// while "get" matches only a command equal to "GET" once upper-cased.
		if(cmd.endsWith("*")) {
			tmp_cmdexact = false;
			tmp_cmd = cmd.substring(0,cmd.length()-1).toUpperCase();
		}else {
			tmp_cmdexact = true;
			tmp_cmd = cmd.toUpperCase();
		}
		String tmp_toicp; boolean tmp_toicpexact;
		if(toicp.endsWith("*")) {
			tmp_toicpexact = false;
			tmp_toicp = toicp.substring(0,toicp.length()-1);
		}else {
			tmp_toicpexact = true;
			tmp_toicp = toicp;
		}
		return new ExactTrigger(tmp_cmd,tmp_cmdexact,tmp_toicp,tmp_toicpexact);
	}
}
