/*
 * Defines the lookups a caller uses to test whether a product id is registered, read its display
 * name or notify URL, list all registered ids, or fetch the Product itself.
 */
package com.brivavex.ms.server.logic.product;

public interface ProductManager {

	
	public boolean isValidProduct(String productId);
	/**
	 * 判断某一产品是否存在
	 **/ 
	public boolean isProductExists(String productId);
	
	/**
	 * 判断产品配置是否存在
	 **/
	public boolean isProductConfigExists(String productId);
	
	
	/**
	 * 是否订购类产品
	 **/
	public boolean isOrderProduct(String productId);
	
	/**
	 * 得到产品的显示名称,也就是描述信息
	 **/
	public String getProductDisplayName(String productId);
	
	/**
	 * 得到所有的注册了的产品的名称
	 **/
	public String[] getProductNames();
	
	/**
	 * 得到指定产品的通知地址
	 **/
	public String getProductNotifyUrl(String productId);
	
	/**
	 * 得到指定的产品
	 **/
	public Product getProduct(String productId);
	
	
	
	
}
