package com.brivavex.ms.server.logic.replace;

/**
 * 一条补充计费项，来自replace-item文件的一行（10个'@'分隔的字段，前两个为spid和节点，最后两个为整数）。
 */
public class ReplaceItem {

	public String spid;

	public String node;

	/** Only spid and node are read; the line's other fields are not kept. */
	public ReplaceItem(String spid, String node, String f2, String f3, String f4, String f5, String f6,
			String f7, int n8, int n9, int used) {
		this.spid = spid;
		this.node = node;
	}
}
