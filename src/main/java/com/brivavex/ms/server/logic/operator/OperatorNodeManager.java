/*
 * Declares lookups across all operators: from a mobile number to the operators that may carry it,
 * and from a service-provider id plus a number, access code, company code, gateway address,
 * province or node id to a node and its fee codes.
 */
package com.brivavex.ms.server.logic.operator;

import com.brivavex.ms.authorize.MSISDN;

/**
 * 管理从不同运营商那边来的消息，实现运营商－节点映射管理。
 *
 */
public interface OperatorNodeManager {
	//MT路由类型
	public static final String MT_CMCC_DSMP = "CMCC_DSMP";
	public static final String MT_NO_MISC = "NO_MISC";
	public static final String MT_SMPP_HUAWEI_EXTERNAL = "SMPP_HUAWEI_EXTERNAL";
	public static final String MT_SMPP_HUAWEI_INTERNAL = "SMPP_HUAWEI_INTERNAL";
	public static final String MT_UNICOM_MDSMP = "UMICOM_MDSMP";


	// 根据号码找到可能使用的通道
	public Operator[] findAllOperatorsByMobile(MSISDN mobile) ;
	
	public Operator getOperator(String spid);
	public Operator[] getOperators();

		// 根据号码找到通道上的节点
		public Node getNodeBySpId(String spid, MSISDN mobile);
		// 根据号码找到使用相应accessCode的节点
		public Node getNodeBySpCode(String spcode, MSISDN mobile);
		public Node getNode(String spid , String nodeid);
		public Node getNodeByCompanyCode(String code, MSISDN mobile);
		// 根据号码和iP找到通道上的节点
		public Node getNodeByMiscIp(String miscIp, MSISDN mobile);
		public Node getNodeByFeatureCode(String miscIp, MSISDN mobile);
	    
	    public Node getNodeByProvince(String spid, String province);

		/**
		 * DefaultFeeCodeService calls this to price a fee code carried by the message itself when
		 * no trigger chose it, or when the triggers chose a different one.
		 */
		public FeeCode getFeeCode(String spid ,String nodeid , String feecodeId);
	    
	    public FeeCode getFreeFeeCode(String spid , String nodeid);
	    
}
