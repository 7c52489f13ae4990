/*
 * Describes one operator node: its SP code, company code, misc gateway settings, envelope
 * attributes and mappings, the provinces it serves, and its fee codes. addFeeCode trims the id
 * and, if a code with that id exists ignoring case, returns it unchanged. Otherwise it creates an
 * XmlFeeCode carrying this node's spid and node id. The lists and maps are plain collections with
 * no locking, and the envelope getters hand back the live collections.
 */
package com.brivavex.ms.server.logic.operator.concrete;

import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.Name;

import org.apache.axis.utils.Mapping;
import org.apache.log4j.Logger;

public class XmlNode implements Node {
	protected String spid;
	protected String nodeid;
	protected String name;
	protected String spCode;
	protected String miscType;
	protected String miscVersion;
	protected String miscSubIp;
	protected String companyCode = "";         //申请的企业代码
	
	/**
	 * Province names are kept unique by addProvince, compared exactly and case-sensitively.
	 */
	protected List<Province> provinces = new ArrayList<Province>();
	protected String deviceId;
	protected String reverseUnSubUrl;
	protected String transactionIdFormat = "yyyyMMddHHmmss";
	/**
	 * Returned as-is by getEnvAttrs, so changes made by a caller land in this node's map;
	 * envMappings below behaves the same way.
	 */
	protected Map<Name,String> envAttrs = new HashMap<Name,String>();
	protected List<Mapping> envMappings = new ArrayList<Mapping>();
	private List<FeeCode> feecodes = new ArrayList<FeeCode>();
	private boolean allowSetPriceFree;
	protected static Logger logger = Logger.getLogger("server.logic.operator");

  
    public XmlNode(String spid,String nodeid,String name,String spCode,String miscType,String miscVersion) {
    	this.spid = spid;
    	this.nodeid = nodeid;
    	this.name = name;
    	this.spCode = spCode;
    	this.miscType = miscType;
    	this.miscVersion = miscVersion;
    }

    public void addEnvAttr(Name name,String value) {
    	envAttrs.put(name, value);
    }
    
    public Map<Name,String> getEnvAttrs() {
    	return envAttrs;
    }

    public void addEnvMapping(Mapping map) {
    	envMappings.add(map);
    }
    
    public List<Mapping> getEnvMappings() {
    	return envMappings;
    }
    
    public void setReverseUnSubUrl(String url) {
    	reverseUnSubUrl = url;
    }
    
    public String getReverseUnSubUrl() {
    	return reverseUnSubUrl;
    }
    public void setTransactionIdFormat(String format) {
    	transactionIdFormat = format;
    }
    
    public String getTransactionIdFormat() {
    	return transactionIdFormat;
    }
    public void setDeviceId(String id) {
    	this.deviceId = id;
    }
    public String getDeviceId() {
    	return deviceId;
    }
	public void setSpId(String spid) {
    	this.spid = spid;
    }
    
    public String getSpId() {
    	return spid;
    }
    
    public void setNodeId(String nodeid) {
    	this.nodeid = nodeid;
    }
    
    public String getNodeId() {
    	return nodeid;
    }
    
    public void setName(String s) {
    	name =s;
    }
    
    public String getName() {
    	return name;
    }
    
    /**
     * An empty string counts as no SP code; unlike isCompanyCodeExists, a code of only spaces
     * counts as present.
     */
    public boolean isSpCodeExists() {
    	return spCode != null && spCode.length() > 0;
    }
    
    public void setSpCode(String s) {
    	spCode = s;
    }
    
    public String getSpCode() {
    	return spCode;
    }
    
    public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getCompanyCode() {
		return companyCode;
	}
	
	/**
	 * Trimmed before the length check, so "  " counts as no company code.
	 */
	public boolean isCompanyCodeExists() {
		return companyCode != null && companyCode.trim().length() > 0;
	}
	
    public Province[] getProvinces() {
    	return this.provinces.toArray(new Province[0]);
    }
	public boolean isProvinceExist(String provincename) {
		for(Province p : provinces) {
			if(p.getProvName().equals(provincename)) {
				return  true;
			}
		}
		return false;
	}
	/**
	 * Returns the existing province with the same exact name; otherwise appends a new XmlProvince
	 * and returns it.
	 */
	public Province addProvince(String provincename) {
		for(Province p : provinces) {
			if(p.getProvName().equals(provincename)) {
				return p;
			}
		}
		Province p = new XmlProvince(provincename);
		provinces.add(p);
		return p;
	}
	
	/**
	 * Removes the first province with that exact name and returns at once.
	 */
	public boolean removeProvince(String provincename) {
		for(Province p : provinces) {
			if(p.getProvName().equals(provincename)) {
        	    provinces.remove(p);
        	    return true;
			}
		}
		return false;
	}
	public void setMiscType(String miscType) {
    	this.miscType = miscType;
    }
    
    public String getMiscType() {
    	return miscType;
    }
    
    public void setMiscVersion(String version) {
    	this.miscVersion = version;
    }
    
    public String getMiscVersion() {
    	return miscVersion;
    }
    
    /**
     * True only for the three listed misc types, in any letter case; a null type is false.
     */
    public boolean isMiscNode() {
    	if(miscType == null) {
    		return false;
    	} else if(miscType.equalsIgnoreCase("CMCC_DSMP") || miscType.equalsIgnoreCase("CMCC_XIER_GW") || miscType.equalsIgnoreCase("CMCC_ZTE_GW")) {
        	return true;
        } else {
        	return false;
        }
    }
    
    public void setMiscSubIp(String miscSubIp) {
    	this.miscSubIp = miscSubIp;
    }
    
    public String getMiscSubIp() {
    	return miscSubIp;
    }
    
    /**
     * Equality rests solely on the exact node id; all other fields are ignored.
     */
    public boolean equals(Object obj) {
    	if(obj instanceof Node) {
    		Node n = (Node)obj;
    		if(!n.getNodeId().equals(this.nodeid)) return false;
    		else return true;
    	}
    	return false;
    }
    public String toString() {
    	return "Node["+nodeid+","+name+","+spCode+"]";
    }
    
	/**
	 * Null code gives null. Existing ids are matched ignoring case, so with "AB1" stored,
	 * addFeeCode(" ab1 ", ...) returns that code and leaves its type, price and status untouched.
	 */
	public FeeCode addFeeCode(String code,String feetype,int feeprice,String feecodestatus,String displayname,String remark) {
		if(code == null) return null;
		String feecodeid = code.trim();
		if(existFeeCode(feecodeid)) {
			if(logger.isDebugEnabled()) {
			    logger.debug("[add-feecode] [exist-return-oldone] [spid:"+spid+"] [node:"+nodeid+"] [feecode:"+code+"] [type:"+feetype+"] [price:"+feeprice+"] [status:"+feecodestatus+"]");
			}
			return getFeeCode(feecodeid);
		}
		FeeCode feecode = new XmlFeeCode(spid,nodeid,feecodeid,feetype,feeprice,feecodestatus,displayname,remark);
		this.feecodes.add(feecode);
		logger.debug("[add-feecode] [success] [spid:"+spid+"] [node:"+nodeid+"] [feecode:"+code+"] [type:"+feetype+"] [price:"+feeprice+"] [status:"+feecodestatus+"]");
		return feecode;
	}
	
	public boolean existFeeCode(String feeCodeId) {
		if(getFeeCode(feeCodeId) != null)  return true;
		else return false;
	}
	/**
	 * Linear scan returning the first code whose id equals the argument ignoring case; null if
	 * none.
	 */
	public FeeCode getFeeCode(String feeCodeId) {
	    for(int i=0;i<feecodes.size();i++) {
	        FeeCode code = feecodes.get(i);
	        if(code.getCodeId().equalsIgnoreCase(feeCodeId))  return code;
	    }
	    return null;
	}
	
	public FeeCode[] getFeecodes() {
		return this.feecodes.toArray(new FeeCode[0]);
	}
	
	/**
	 * First free code in insertion order, or null when none is free.
	 */
	public FeeCode getFreeFeeCode() {
	    for(int i=0;i<feecodes.size();i++) {
	        FeeCode code = feecodes.get(i);
	        if(code.isFree())  return code;
	    }
	    return null;
	}
	
	/**
	 * Compares with case-sensitive equals; codes built by addFeeCode hold upper-cased ids, so
	 * "ab1" removes nothing while "AB1" removes the code.
	 */
	public boolean removeFeeCode(String feecodeid) {
	    for(int i=0;i<feecodes.size();i++) {
	        FeeCode code = feecodes.get(i);
	        if(code.getCodeId().equals(feecodeid)) {
	            feecodes.remove(i);
	            logger.debug("[remove-feecode] [success] [spid:"+spid+"] [node:"+nodeid+"] [feecode:"+feecodeid+"]");
	            return true;
	        }
	    }
	    logger.debug("[remove-feecode] [not-exist] [spid:"+spid+"] [node:"+nodeid+"] [feecode:"+feecodeid+"]");
	    return false;
	}

}
