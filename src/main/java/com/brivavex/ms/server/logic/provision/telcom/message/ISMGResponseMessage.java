/*
 * Holds the result of one response: a streaming number and an integer return code. A static lookup
 * turns known codes into Chinese descriptions, and the instance getter uses that same lookup for
 * its own stored code.
 */
package com.brivavex.ms.server.logic.provision.telcom.message;

/**
 * 
 * 	ISMG响应消息基类
 * 
 */

public class ISMGResponseMessage {
	
	public static final int VALUE_SUCCESS				 = 0;
	public static final int VALUE_INVALID_EQUIPMENT_TYPE = 10;
	public static final int VALUE_INVALID_EQUIPMENT_ID   = 11;
	public static final int VALUE_INVALID_USER_MOBILE    = 12;
	public static final int VALUE_INVALID_USER_TYPE      = 13;
	public static final int VALUE_INVALID_PRODUCT_ID     = 14;
	public static final int VALUE_INVALID_COMBO_ID       = 15;
	public static final int VALUE_INVALID_LINK_ID        = 16;
	public static final int VALUE_INVALID_HASFEATURESTR  = 17;
	public static final int VALUE_INVALID_FEATURESTR     = 18;
	public static final int VALUE_INVALID_ID             = 19;
	public static final int VALUE_INVALID_IDTYPE         = 20;
	public static final int VALUE_INVALID_STATUS         = 21;
	public static final int VALUE_INVALID_OPTYPE         = 22;
	public static final int VALUE_OTHERS                 = 99;
	
	private String streamingNO;
	/**
	 * Starts as VALUE_OTHERS (99), so a response whose code is never set describes itself as "其他"
	 * rather than as a success.
	 */
	private int returnValue = VALUE_OTHERS;
	
	
	
	public String getStreamingNO() {
		return streamingNO;
	}
	public void setStreamingNO(String streamingNO) {
		this.streamingNO = streamingNO;
	}
	public int getReturnValue() {
		return returnValue;
	}
	public void setReturnValue(int returnValue) {
		this.returnValue = returnValue;
	}
	public String getReturnDesc(){
		
		// Delegates to the static overload, so instance and static descriptions can never drift
		// apart.
		return getReturnDesc(returnValue);
	}
	
	public static String getReturnDesc(int aparam){
		
		// Fallback for any code without a case. For example 23, or a negative value, returns "未知".
		String ret = "未知";
		switch(aparam){
    	case(VALUE_SUCCESS): ret =  "成功"; break;
    	case(VALUE_INVALID_EQUIPMENT_TYPE): ret =  "发端设备类型非法"; break;
    	case(VALUE_INVALID_EQUIPMENT_ID): ret =  "发端设备ID非法"; break;
    	case(VALUE_INVALID_USER_MOBILE): ret =  "用户号码非法"; break;
    	case(VALUE_INVALID_USER_TYPE): ret =  "用户类型非法"; break;
    	case(VALUE_INVALID_PRODUCT_ID): ret =  "产品ID非法"; break;
    	case(VALUE_INVALID_COMBO_ID): ret =  "套餐ID非法"; break;
    	case(VALUE_INVALID_LINK_ID): ret =  "LinkID非法"; break;
    	case(VALUE_INVALID_HASFEATURESTR): ret =  "HasFeatureStr非法"; break;
    	case(VALUE_INVALID_FEATURESTR): ret =  "FeatureStr非法"; break;
    	case(VALUE_INVALID_ID): ret =  "ID非法"; break;
    	case(VALUE_INVALID_IDTYPE): ret =  "IDType非法"; break;
    	case(VALUE_INVALID_STATUS): ret =  "Status非法"; break;
    	case(VALUE_INVALID_OPTYPE): ret =  "OPType非法"; break;
    	case(VALUE_OTHERS): ret =  "其他"; break;
    	}
		return ret;
		
	}
	
	
	
	
}
