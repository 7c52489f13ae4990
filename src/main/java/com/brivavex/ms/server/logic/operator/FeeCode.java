/*
 * Declares the contract for one fee code: its identity under a service provider and node, a charge
 * type taken from the type constants, a price and a status that may each be set per province, and
 * two groups of triggers, for subscribe and unsubscribe, that decide which incoming cmd and toicp
 * pairs fall under the code. DefaultFeeCodeService reads the triggers, id, price and type of every
 * code on a node to stamp an incoming message.
 */
package com.brivavex.ms.server.logic.operator;

import com.brivavex.ms.server.logic.operator.concrete.FeeTrigger;

/**
 * 代表一个计费代码，
 * 一个计费代码包含了MO上行消息中的代码（feecode），
 * 计费类型（type），价格（可按省分别划分），状态（可按省分别划分），
 * 是否允许下发MT（isAllowMtWithoutMo）等配置。
 * 一条计费代码下有若干个触发器，代表MO消息的toicp和cmd符合何种条件才会走这条
 * 计费代码。
 *
 */
public interface FeeCode {


	/**
	 * These are the values of getType, which DefaultFeeCodeService copies straight onto the
	 * message as its fee type.
	 */
	public static final String CODE_TYPE_MONTH = "MONTH" ; 
	public static final String CODE_TYPE_ITEM = "ITEM" ; 
	public static final String CODE_TYPE_FREE = "FREE" ; 
    public static final String CODE_TYPE_SUBITEM = "SUBITEM" ; 

	public static final String STATUS_APPLY = "APLLY" ; 
	public static final String STATUS_USING = "USING" ; 
	public static final String STATUS_SUSPEND = "SUSPEND" ; 
	public static final String STATUS_UNKNOWN = "UNKNOWN" ; 
	
	void setSpId(String id);
	String getSpId();

	void setNodeId(String id);
	String getNodeId();

	void setCodeId(String codeId);
	String getCodeId();
	
	void setType(String type);
	String getType();

	/**
	 * The overloads taking a province name address the per-province price; DefaultFeeCodeService
	 * only calls the plain getPrice().
	 */
	void setPrice(int price);
	void setPrice(String prov , int price);
	int getPrice();
	int getPrice(String provinceName);

	void setStatus(String status);
	void setStatus(String provinceName , String status);
	String getStatus();
	String getStatus(String provinceName);
	boolean isValid();
	boolean isValid(String provinceName);
	
	boolean isAllowMtWithoutMo();
	void setAllowMtWithoutMo(boolean isAllow);
	
	void setRemark(String remark);
	String getRemark();
	
	void setDisplayName(String name);
	String getDisplayName();
	
	/**
	 * 返回取消订阅方式
	 */
	public String getUnSubCmd();
	public String getSubCmd();
	
	/**
	 * 订阅/取消订阅方式对应的toicp
	 */
	public String getSubToicp();
	public String getUnSubToicp();
	
	/**
	 * DefaultFeeCodeService iterates the returned array directly for each code, so it must not be
	 * null.
	 */
	public FeeTrigger[] getAllTriggers();
	public FeeTrigger[] getSubTriggers();
	public FeeTrigger[] getUnSubTriggers();

	public boolean removeSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public boolean removeUnSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public boolean existSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public boolean existUnSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public FeeTrigger addSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public FeeTrigger addUnSubTrigger(String cmd , String toicp , boolean ignoreCase);
	public boolean matchSub(String cmd , String toicp);
	public boolean matchUnSub(String cmd , String toicp);

    public boolean isFree();
    
    //是否是包月类的计费代码
    public boolean isMonthCode();

    public String[] getProvinceMap();

    public void removeStatusProvinceSetting(String statusKey);
}
