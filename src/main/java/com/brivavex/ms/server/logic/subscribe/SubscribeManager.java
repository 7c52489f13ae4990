package com.brivavex.ms.server.logic.subscribe;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.subscribe.concrete.SubscribeItemImpl;

/**
 * Creates, updates, counts and pages through subscription records.
 */
public interface SubscribeManager {
	
	/**
	 * 创建定制关系
	 * @param spid 网关号码
	 * @param product 产品标识
	 * @param mobile 手机号
	 * @param channel 通道
	 * @param status 状态
	 * @param feecode 代码
	 * @param feecategory 计费类型
	 * @param spcode 通道代码
	 * @param province 地域
	 */
	public SubscribeItem createItem(String spid, String product, String mobile, String channel, int status, String feecode, String feecategory, String spcode, String province);
    /**
     * 创建定制关系
     * @param spid 网关号码
     * @param product 产品标识
     * @param mobile 手机号
     * @param channel 通道
     * @param status 状态
     * @param feecode 代码
     * @param feecategory 计费类型
     * @param spcode 通道代码
     * @param province 地域
     * @param remark 备注
     */	
	public SubscribeItem createItem(String spid, String product, String mobile, String channel, int status, String feecode, String feecategory, String spcode, String province, String remark);
	/**
	 * Builds an item from an uplink message instead of from separate fields.
	 */
	public SubscribeItem createItem(MOMessage mo, int feecode_status, String spcode);
	
	/**
	 * Counts a product's monthly users in the given status. The second overload also takes the
	 * ckeys and cvalues arrays.
	 */
	public int getProductMonthUserAmount(String product, int status);
	public int getProductMonthUserAmount(String product, int status, String[] ckeys, String[] cvalues);
	
	/**
	 * 获取分页显示的数据
	 */
	public SubscribeItem[] getProductMonthItems(String product,int status,int pageNo,int pageSize);

	/**
	 * Takes the same fields as the createItem overload with a remark, plus the subscription time
	 * as a string.
	 */
	public SubscribeItem syncSubscribeItem(String spid, String product, String mobile, String channel, int status, String feecode, String feecategory, String spcode, String province, String remark, String subTime) ;
	
	/**
	 * 更新用户状态
	 */
	public SubscribeItem updateMonthItemStatus(String spid, String product, String mobile, int status, String remark);
	
	/**
	 * Same paging parameters as getProductMonthItems, but returns the concrete item type.
	 */
	public SubscribeItemImpl[] queryMonthSubscribeItemsByPage(final String product, final int status, int pageNo, int pageSize);
	public SubscribeItemImpl[] queryMonthSubscribeItemsByPage(final String product, final int status, int pageNo, int pageSize, final String[] ckeys, final String[] cvalues) ;
	public SubscribeItemImpl[] querySubscribeItems(String mobile,boolean continueSearchIfError);
	public SubscribeItemImpl queryUniqSubscribeItem(String mobile, String product, String feecategory, boolean continueSearchIfError) ;

}
