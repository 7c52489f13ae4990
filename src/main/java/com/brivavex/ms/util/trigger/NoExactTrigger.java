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
		// Each "*" becomes ".*", other characters match literally, and the whole string must
		// match. For example, "a*b" matches "axb" but not "axbc".
		String tmp_cmd = toRegex(cmd.toUpperCase());
		String tmp_toicp = toRegex(toicp);
		return new NoExactTrigger(tmp_cmd,tmp_toicp);
	}

	private static String toRegex(String s) {
		StringBuilder sb = new StringBuilder();
		String[] parts = s.split("\\*", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(".*");
			if (parts[i].length() > 0) sb.append(Pattern.quote(parts[i]));
		}
		return sb.toString();
	}
}
