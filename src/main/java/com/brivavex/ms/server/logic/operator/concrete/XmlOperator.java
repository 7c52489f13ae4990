/*
 * Represents one service provider: its old and new SP codes, display name, description, a global
 * node id, a list of number prefixes, and its nodes keyed by id. Lookups by province, company code
 * or mobile number scan the nodes. The province lookup and a mobile number whose region cannot be
 * found both fall back to the global node. addNode creates XmlNode instances carrying this
 * operator's spid.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class XmlOperator implements Operator {
	protected String spid;
	protected String newspcode;
	protected String oldspcode;
	protected String name;
	/**
	 * Holds only an id; getGlobalNode resolves it through nodes on each call, so it yields null
	 * until a node with that id is added.
	 */
	protected String globalNodeId;
    private String desc;
	protected List<String> regionMap = new ArrayList<String>();
	/**
	 * A HashMap, so scans run in no fixed order; if two nodes list the same province, which one is
	 * returned is not fixed.
	 */
	protected HashMap<String,Node> nodes = new HashMap<String,Node>();
	protected static Logger logger = Logger.getLogger("server.logic.operator");
	
	
	public XmlOperator(String spid,String oldspCode,String newspCode,String name,String global) {
		this.spid = spid;
		this.oldspcode = oldspCode;
		this.newspcode = newspCode;
		this.name = name;
		this.globalNodeId = global;
	}
	
	public void setSpId(String spid) {
		this.spid = spid;
	}
	public String getSpId() {
		return spid;
	}
	public void setNewSpCode(String spcode) {
		this.newspcode = spcode;
	}
	public String getNewSpCode() {
		return newspcode;
	}
	public void setOldSpCode(String spcode) {
		this.oldspcode = spcode;
	}
	public String getOldSpCode() {
		return oldspcode;
	}
	/**
	 * Checks the operator's own new and old codes first, then every node's SP code; a null
	 * argument throws.
	 */
	public boolean isSpCodeExist(String spcode) {
		if(spcode.equals(newspcode) || spcode.equals(oldspcode)) return true;
		Iterator<Node> it = nodes.values().iterator();
		while(it.hasNext()) {
			Node node = it.next();
			String nodespcode = node.getSpCode();
			if(nodespcode != null && nodespcode.equals(spcode)) {
				return true;
			}
		}
		return false;
	}
	
	public void setDisplayName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return name;
	}
	
	public void setGlobalNode(String n) {
		this.globalNodeId = n;
	}
	
	public Node getGlobalNode() {
		if(globalNodeId == null || globalNodeId.trim().length() == 0) return null;
		else return getNode(globalNodeId);
	}
	
	/**
	 * When no node lists the province, the global node is returned, which itself may be null.
	 */
	public Node getNodeByProvince(String provincename) {
		Iterator<Node> it = nodes.values().iterator();
		while(it.hasNext()) {
			Node n = it.next();
			if(n.isProvinceExist(provincename)) {
				return n;
			}
		}
		return getGlobalNode();
	}
	
	public Node getNode(String nodeId) {
		return nodes.get(nodeId);
	}
    
    /**
     * Blank input gives null; the match is exact, and there is no global-node fallback.
     */
    public Node getNodeByCompanyCode(String CompanyCode){
		if(CompanyCode == null || CompanyCode.trim().length() == 0) return null;
		else {
	    	Iterator<Node> it  = nodes.values().iterator();
	        while(it.hasNext()) {
	            Node n = it.next();
	            if(n.isCompanyCodeExists() && n.getCompanyCode().equals(CompanyCode)) {
	            	return n;
	            }
	        }
	        return null;
		}
    }
	
	public Node[] getNodes() {
		return nodes.values().toArray(new Node[0]);
	}
	public boolean isNodeExists(String nodeId) {
		return getNode(nodeId) != null;
	}
	/**
	 * If the id already exists, the stored node is returned and the new arguments are ignored;
	 * smsppType becomes the node's misc version.
	 */
	public Node addNode(String nodeId,String nodeName,String spCode,String miscType,String smsppType) {
		if(!isExists(nodeId)) {
			XmlNode xn = new XmlNode(spid,nodeId,nodeName,spCode,miscType,smsppType);
		    nodes.put(nodeId, xn);
		}
		return getNode(nodeId);
	}
	
	/**
	 * Null or unknown ids return false without changing the map.
	 */
	public boolean removeNode(String nodeid) {
		if(nodeid ==null || !isExists(nodeid)) {
			return false;
		} else {
			nodes.remove(nodeid);
			return true;
		}
	}
	
	public boolean isExists(String nodeId) {
		return getNode(nodeId) != null;
	}
	
	/**
	 * Duplicates are allowed; removeRegionPrefix removes only the first equal entry.
	 */
	public void addRegionPrefix(String regionPrefix) {
		regionMap.add(regionPrefix);
	}
	public void removeRegionPrefix(String regionPrefix) {
		regionMap.remove(regionPrefix);
	}
	public String[] getRegionPrefixs() {
		return regionMap.toArray(new String[0]);
	}
	
	/**
	 * True when the argument begins with any stored prefix, e.g. stored "139" matches
	 * "13912345678".
	 */
	public boolean isRegionPrefixExist(String regionPrefix) {
		Iterator<String> it = regionMap.iterator();
		while(it.hasNext()) {
            String s = it.next();
            if(regionPrefix.startsWith(s)) return true;
		}
		return false;
	}
	
	/**
	 * Null input gives null. Any failure of the region lookup is logged and treated as an unknown
	 * region, which returns the global node.
	 */
	public Node findNodeByMobile(MSISDN mobileObj) {
		if(mobileObj == null || mobileObj.getUserMobile() == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("findNodeByMobile mobile is null [return]");
			}
			return null;
		}
        
		Node n = null;
		MobileRegionManager.RegionItem ri = null;
		
		try {
			ri = MobileRegionManager.getInstance().findRegion(mobileObj.getUserMobile());
		} catch(Throwable e) {
			if(logger.isDebugEnabled()) {
				logger.debug("findNodeByMobile [failure] ["+mobileObj.getUserMobile()+"] can't find region");
			}
		}
		
		if( ri != null ) {
			// The region's province is converted with ConvertProvChnNameToEnName before matching
			// node province names; a found region with no matching node returns null, not the
			// global node.
			String province = MobileRegionManager.ConvertProvChnNameToEnName(ri.getProvince());
	        Node[] nodes = getNodes();
	        for(int i=0;i<nodes.length;i++) {
	            if(nodes[i].isProvinceExist(province)) return nodes[i];
	        }
	        return null;
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("[findNodeByMobile] can't find user region,return global node");
			}
			return getGlobalNode();		
        }
	}

	/**
	 * Operators are equal when their spids match exactly; all other fields are ignored.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof Operator) {
			Operator o = (Operator)obj;
			if(o.getSpId().equals(this.spid)) return true;
			else return false;
		} else {
		    return false;
		}
	}
	public String toString() {
		return spid+","+newspcode+","+oldspcode+","+name+","+globalNodeId;
	}
	  public void setDescription(String desc) {
		    this.desc = desc;
	  }

	  public String getDescription() {
		    return desc;
	  }
}
