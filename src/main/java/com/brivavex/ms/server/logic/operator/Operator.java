/*
 * Declares the contract for one operator channel keyed by a service-provider id: it owns a set of
 * nodes, finds them by id, company code or province, keeps number prefixes, and resolves a mobile
 * number to a node, where a global node, once set, is returned for every number.
 */
package com.brivavex.ms.server.logic.operator;

import com.brivavex.ms.authorize.MSISDN;

public interface Operator {

	public void setSpId(String id);
	public String getSpId();
	public String getNewSpCode();
	public String getOldSpCode();
	public void setNewSpCode(String id);
	public void setOldSpCode(String id);
	public void setDisplayName(String name) ;
	public String getDisplayName() ;
	
	
	/**设置一个节点为全局节点，如果被设置为了全局节点，则在根据号码找节点的时候
	 * 就直接都会返回这个节点
	 */
	public void setGlobalNode(String nodeId);
	
	/**返回全局节点，如果返回null表示该Operator没有指定全局节点*/
	public Node getGlobalNode();
	
	public Node getNode(String nodeId);
	public Node getNodeByCompanyCode(String companyCode);
	public Node getNodeByProvince(String provinceName);
	public Node[] getNodes();
	/**
	 * miscType and miscIp fill the new node's gateway kind and gateway address.
	 */
	public Node addNode(String id , String name , String spcode , String miscType , String miscIp);
	public boolean removeNode(String nodeId);
	public boolean isNodeExists(String nodeId);
	
	
	/**根据手机号码找节点*/
	public Node findNodeByMobile(MSISDN mobile) ;
	////***********************REGIONS begin***************************
	
	//号码前缀
	public void addRegionPrefix(String prefix);
	public void removeRegionPrefix(String prefix);
	public String[] getRegionPrefixs() ;
	public boolean isRegionPrefixExist(String prefix);
	
	////***********************REGIONS end***************************
	
	public String getDescription();
	public void setDescription(String desc);
}
