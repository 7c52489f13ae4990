/*
 * Wildcard trigger: in the command pattern '?' matches any one character and a trailing '*' allows
 * any suffix, while the toicp pattern supports only the trailing '*'. Patterns are stored as
 * given, so the wildcards are read on every match.
 */
package com.brivavex.ms.util;

public class NoExactTrigger extends Trigger
{
	/**
	 * 带通配符的命令+通道的匹配（'?'匹配单个字符，结尾'*'匹配任意后缀）
	 * @param cmd String
	 * @param toicp String
	 * @param ignoreCase boolean
	 * @return boolean
	 */
	@Override
	public boolean match(String cmd, String toicp, boolean ignoreCase)
	{
		// toicp is checked first and case-sensitively.
		if (m_toicp.endsWith("*")) {
			if (!toicp.startsWith(m_toicp.substring(0,m_toicp.length()-1)))
				return false;
		} else {
			if (!m_toicp.equals(toicp))
				return false;
		}

		//再比较cmd

		char[] cmd_chs = ignoreCase ? cmd.toUpperCase().toCharArray() : cmd.toCharArray();
		char[] p_chs   = ignoreCase ? m_cmd.toUpperCase().toCharArray() : m_cmd.toCharArray();

		int size = p_chs.length;
		// Only a final '*' acts as a wildcard, and it is left out of the compared length. Without
		// it, the lengths must be equal.
		if (m_cmd.endsWith("*")) {
			size--;
		} else {
			if (size != cmd_chs.length)
				return false;
		}

		if (cmd_chs.length < size)
			return false;

		for (int i=0; i<size; i++) {
			if (p_chs[i]=='?')
				continue;
			if (p_chs[i]!=cmd_chs[i])
				return false;
		}

		return true;
	}

	protected NoExactTrigger(String cmdpattern,String toicppattern,boolean ignoreCase)
	{
		m_cmd = cmdpattern;
		m_toicp = toicppattern;
		this.ignoreCase = ignoreCase;
	}

	public static Trigger getTrigger(String cmd,String toicp,boolean ignoreCase)
	{
		return new NoExactTrigger(cmd,toicp,ignoreCase);
	}

	static public void main(String[] args)
	{
		// Pattern "A??B*" against "ACTB34": toicp "1000" starts with "1000", the command has at
		// least 4 characters, A and B match and the two '?' are skipped, so true is printed.
		NoExactTrigger tri = new NoExactTrigger("a??b*","1000*",true);
		System.out.println(tri.match("actb34","1000",true));
	}


}
