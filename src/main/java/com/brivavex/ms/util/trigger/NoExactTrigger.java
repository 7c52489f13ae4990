package com.brivavex.ms.util.trigger;

import java.util.regex.Pattern;

public class NoExactTrigger extends Trigger {
	public boolean match(String cmd,String toicp) {
		return	Pattern.matches(m_cmd,cmd.toUpperCase()) &&
			Pattern.matches(m_toicp,toicp);
	}

	protected NoExactTrigger(String cmdpattern,String toicppattern) {
		m_cmd = cmdpattern;m_toicp = toicppattern;
	}

	public static Trigger getTrigger(String cmd,String toicp) {
		// Each "*" becomes ".*" and the whole string must match. For example, "a*b" becomes
		// "A.*B", matching "axb" but not "axbc".
		String tmp_cmd = cmd.replace("*",".*").toUpperCase();
		String tmp_toicp = toicp.replace("*",".*");
		return new NoExactTrigger(tmp_cmd,tmp_toicp);
	}
}
