package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.logic.operator.FeeCode;
import com.brivavex.ms.server.logic.product.FeeCategory;

/**
 * 产品订购关系服务，订购关系包含定购和退订的逻辑<br>
 *
 */
public interface ProductSubscribeService {

	
	/**
	 * 通过MO消息来订购产品。<br>
	 * <br> 
	 * <b>参数：</b><br>
	 *   product：订购的产品名<br>
	 *   m：上行消息<br>
	 * <br> 
	 * <b>返回值：</b><br> 
	 * 返回这次订购过程是否成功<br> 
	 */
	public boolean doSubscribeByMOMessage(String product, MOMessage m);
	
	/**
	 * 在用户进行订购业务办理时，调用这个方法对用户的产品订购关系进行更新<br>
	 * <br> 
	 * <b>参数：</b><br> 
	 *   product：订购的产品名称<br>
	 *   m：产品订购的上行消息<br>
	 *   maxDebt：欠费月数<br>
	 *   fc：订购实例的计费代码<br> 
	 * <br> 
	 * <b>返回值：</b><br> 
	 * 返回这次订购过程是否成功<br> 
	 */
	public boolean doSubscribeByProvision(String product, MOMessage m,int maxDebt, FeeCode fc);
	
	/**
	 * 在用户进行订购业务办理时，调用这个方法对用户的产品订购关系进行更新<br>
	 * <br> 
	 * <b>参数：</b><br> 
	 *   product：订购的产品名称<br>
	 *   m：产品订购的上行消息<br>
	 *   maxDebt：欠费月数<br>
	 *   fc：订购实例的计费代码<br> 
	 * <br> 
	 * <b>返回值：</b><br> 
	 * 返回这次订购过程是否成功<br> 
	 */
	public boolean doSubscribeByISMG(String product, MOMessage m,int maxDebt, FeeCode fc);

	/**
	 * 通过用户和计费代码来查询所有订购了这个计费代码的产品列表<br>
	 * <b>参数：</b><br>  
	 *   source：用户信息<br>
	 *   fc：计费代码<br>
	 * <br> 
	 * <b>返回值：</b><br> 
	 * 返回订购产品列表<br> 
	 */
	public String[] getProductsByUserAndFeeCode(MSISDN source,FeeCode fc);
	
	
	
    
    
    //======================================================================================================================
    //                                                       公共查询接口
    //======================================================================================================================
    
    /**
     * 根据用户号码和产品获取用户订购的计费代码
     * @param msisdn
     * @param productName
     * @param fc
     * @return
     */
    public String getFeeCodeByUserAndProduct(MSISDN msisdn,String productName,FeeCategory fc);
    
    
    /**
     * 获取用户订购的一个产品的所有计费代码
     * @param msisdn
     * @param productName
     * @param fc
     * @return
     */
    public String[] getAllFeeCodeByUserAndProduct(MSISDN msisdn,String productName,FeeCategory fc);
    
    
    /*
     * 获取用户订购的产品列表
     */
    public String[] getProductsByUser(MSISDN source, String xFactor, FeeCategory cat);
    /**
     * 云MAS同步的信息的入口
     * */
    public void miscSyncSubscribeItem(String userId, String productId, String feeCode, String feeCodeDesc, 
    		int userIdType, String productName, String units, String minPrice, String maxPrice, String linkName, String phoneNumber);
    /*
     * 更新包月订购项
     */
    public void updateMonthSubscribeItem(String userId, String productId, String feeCode, 
    		String feeCodeDesc, int userIdType, String endTime, String monthsNum, String channelType, String orderId);
}
