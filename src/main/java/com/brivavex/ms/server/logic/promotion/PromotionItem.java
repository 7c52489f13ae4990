/*
 * Base record for promotion rules. The setters for product, province, city and toicp store the raw
 * text and also split it on the literal "||" into an array exposed by a matching getter; the other
 * setters only store. The arrays stay null until their setter runs with a non-null value, because
 * the field initializers set only the strings. Passing null to one of those setters clears the
 * string but keeps the previous array.
 */
package com.brivavex.ms.server.logic.promotion;

/**
 *PromotionItem基类
 * 
 *
 */
public class PromotionItem {

	private String product = "";

    private String spId = "";
	
	private String province = "";

	private String city = "";

	/**
	 * 渠道类型
	 */
	private String channelcategroy = "";

	/**
	 * 渠道组
	 */
	private String channelgroup = "";

	/**
	 * 渠道名
	 */
	private String channelitem = "";

	private String toicp = "";
	
	private String actiontype = "";

	private String actionitem = "";
	/**
	 * 使用的短信方案ID
	 */
	private String operationitem = "";

	// 根据||分割后的各个元素值

	private String[] products;

	public String[] getProducts() {
		return products;
	}

	private String[] provinces;

	public String[] getProvinces() {
		return provinces;
	}

	private String[] cities;

	public String[] getCities() {
		return cities;
	}

	private String[] toicps;

	public String[] getToicps() {
		return toicps;
	}

 
    public String getToicp() {
		return toicp;
	}

	public void setToicp(String toicp) {
		this.toicp = toicp;
		if (toicp != null) {
			// The pipes are escaped because split takes a regex: "a||b" gives [a, b], and "" gives
			// one empty element.
			toicps = toicp.split("\\|\\|");
		}
	}

	public String getActionitem() {
		return actionitem;
	}

	public void setActionitem(String actionitem) {
		this.actionitem = actionitem;
	}

	public String getOperationitem() {
		return operationitem;
	}

	public void setOperationitem(String operationitem) {
		this.operationitem = operationitem;
	}

	public String getActiontype() {
		return actiontype;
	}

	public void setActiontype(String actiontype) {
		this.actiontype = actiontype;
	}
	
	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
		if (product != null) {
			products = product.split("\\|\\|");
		}
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
		if (province != null) {
			provinces = province.split("\\|\\|");
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
		if (city != null) {
			// Text up to and including the first "!" is dropped before splitting, so "x!a||b"
			// gives cities [a, b], while getCity still returns the full string.
			if(city.indexOf("!")>=0) {
			    this.cities = city.substring(city.indexOf("!")+1).split("\\|\\|");
			    
			}else{
				this.cities = city.split("\\|\\|"); 
			}
		}
	}

	public String getChannelcategroy() {
		return channelcategroy;
	}

	public void setChannelcategroy(String channelcategroy) {
		this.channelcategroy = channelcategroy;
	}

	public String getChannelgroup() {
		return channelgroup;
	}

	public void setChannelgroup(String channelgroup) {
		this.channelgroup = channelgroup;
	}

	public String getChannelitem() {
		return channelitem;
	}

	public void setChannelitem(String channelitem) {
		this.channelitem = channelitem;
	}


	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

}
