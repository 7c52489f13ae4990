/*
 * Declares the contract for one business node of an operator channel: its identity and access
 * code, the provinces it serves, the gateway kind and addresses it reports to, environment
 * settings, and the fee codes configured on it. DefaultFeeCodeService looks a node up by
 * service-provider id and node id, then scans its fee codes to stamp a message.
 */
package com.brivavex.ms.server.logic.operator;

import java.util.List;
import java.util.Map;

import javax.xml.soap.Name;

import org.apache.axis.utils.Mapping;

/**
 * 代表一个业务节点（通常也是一个物理节点，位于通常属于一个省份）。
 *
 */
public interface Node {
        /**
         * A SimpleDateFormat pattern that yields a 14-digit timestamp running from year down to
         * second.
         */
        public static final String TRANSACTION_ID_FORMAT = "yyyyMMddHHmmss";
        /**
         * Values used with setMiscType and getMiscType, one for each gateway kind.
         */
        public static final String CMCC_MISC = "CMCC_DSMP";
        public static final String CMCC_ZTE_GW = "CMCC_ZTE_GW";
        public static final String CMCC_XIER_GW = "CMCC_XIER_GW";
        public static final String UNICOM_MISC = "UNICOM_SPMS";
        public static final String TELECOM_MISC = "TELECOM_ISMP";
        public static final String CNC_MISC = "CNC_ISMP";
        public static final String NO_MISC = "NO_MISC";

	public void setSpId(String id);
	public String getSpId();
	public void setNodeId(String id);
	public String getNodeId();
	public void setName(String name);
	public String getName();
	
	/**
	 * 是否必须提供接入代码
	 */
	public boolean isSpCodeExists();
	public void setSpCode(String code);
	public String getSpCode();

	public Province[] getProvinces();
	public Province addProvince(String provName); 
	public boolean isProvinceExist(String provName);
	public boolean removeProvince(String provName); 
	
	//getters and setters 
        public String getMiscType();
        public void setMiscType(String type);

	//转发/上报上行信息的网关
	public String getMiscSubIp();
	public void setMiscSubIp(String ip);
        // 取消订阅网关地址
        public String getReverseUnSubUrl();
        public void setReverseUnSubUrl(String url);
        public boolean isMiscNode();

        public String getMiscVersion();
        public void setMiscVersion(String version);

	public String getCompanyCode();
	public void setCompanyCode(String code);

        public boolean isCompanyCodeExists();
        
        public String getDeviceId();
        public void setDeviceId(String id);
		
		public String getTransactionIdFormat();
		public void setTransactionIdFormat(String format);

		// 环境类配置
        public List<Mapping> getEnvMappings();
        public void addEnvMapping(Mapping map);
        public Map<Name,String> getEnvAttrs();
        public void addEnvAttr(Name attr, String value);
	
		 
	//operations 
	public FeeCode addFeeCode(String id , String type , int price , String status , String remark , String name );
	public boolean removeFeeCode(String id);
	public FeeCode getFeeCode(String id);
	/**
	 * A null or empty result makes DefaultFeeCodeService stop stamping and return false.
	 */
	public FeeCode[] getFeecodes();
	public boolean existFeeCode(String id);
	
	/**获取免费的计费代码*/
	public FeeCode getFreeFeeCode();
	
        
}
