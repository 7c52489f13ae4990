/*
 * Holds one operator's spid, enabled flag and its nodes, kept in insertion order and keyed by node
 * id.
 */
package com.brivavex.ms.server.logic.itemreplace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替换配置中的一个运营商（spid），其下有若干节点。
 */
public class ROperator {

	private String spid;

	private boolean enabled;

	private Map<String,RNode> nodeMap = new LinkedHashMap<String,RNode>();

	/**
	 * Returns the existing node when the id is already there.
	 */
	public RNode addNode(String nodeId){
		RNode node = nodeMap.get(nodeId);
		if(node == null){
			node = new RNode(nodeId);
			nodeMap.put(nodeId, node);
		}
		return node;
	}

	public RNode getNode(String nodeId){
		// Null when the node id is not configured.
		return nodeMap.get(nodeId);
	}

	public RNode[] getNodes(){
		// A new array in the order the nodes were added.
		return nodeMap.values().toArray(new RNode[0]);
	}

	public String getSpid() {
		return spid;
	}

	public void setSpid(String spid) {
		this.spid = spid;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
