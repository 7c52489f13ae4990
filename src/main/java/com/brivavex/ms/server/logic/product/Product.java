/*
 * Sets out the contract for a product's configuration. It covers the product's id, description,
 * notify URL and charging party, two flags, and free-form string properties. It also holds
 * subscribe and unsubscribe trigger lists kept per operator id (spId). isSubCmd and isUnSubCmd
 * test an incoming command and destination against the triggers registered for one spId, so
 * triggers must be added before those checks can match anything.
 */
package com.brivavex.ms.server.logic.product;

import com.brivavex.ms.util.Trigger;

import java.util.Enumeration;

/**
 *提供了对一个产品的配置,产品可能是包月相关的,也可能是计次收费相关的
 **/
public interface Product {

	public boolean isSubProduct();
	
	public void setSubProduct(boolean isSubProduct);

	
	public String getNotifyUrl();
	
	
	public void setNotifyUrl(String notifyUrl);

	
	public String getCharger();
	

	
	public void setCharger(String charger);
	
	/**
	 * 得到产品的描述,名称
	 **/
	public String getDescription(); 
	
	public void setDescription(String description);
	
	/**
	 * 根据property的名称和默认值来得到此属性的值
	 **/
	public String getProperty(String name);
	
	public String getProperty(String name,String defaultValue);
	
	public void setProperty(String name, String value);
	/**
	 * 返回所有属性名的Enumeration
	 **/
	public Enumeration propertyNames();
	
	
	
	
	
	public Trigger[] getSubTriggers(String spId);
	public Trigger[] getUnSubTriggers(String spId);
	
	public void removeSubTrigger(String spId,Trigger subTrigger);
	
	public void removeUnSubTrigger(String spId,Trigger unSubTrigger);
	
	
	public void addSubTrigger(String spId,Trigger subTrigger );
	public void addUnSubTrigger(String spId,Trigger unSubTrigger );
	
	/**
	 * Ids of the operators that have subscribe or unsubscribe trigger lists.
	 */
	public String[] getTriggerOperators() ;
	
	/**
	 * 判断订购/退订指令
	 */
	public boolean isSubCmd(String spId,String cmd,String toicp,boolean ignoreCase);
	/**
	 * Counterpart of isSubCmd that matches against the unsubscribe triggers of the given spId
	 * instead.
	 */
	public boolean isUnSubCmd(String spId,String cmd,String toicp,boolean ignoreCase);
	
	/**
	 * 产品的id
	 */
	public String getProductId();
	public void setProductId(String productid);
	
	
	public void setCanSubByMO(boolean cansubbymo);
	public boolean getCanSubByMO();
}
