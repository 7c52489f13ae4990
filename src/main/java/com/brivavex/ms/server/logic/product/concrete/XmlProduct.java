/*
 * Keeps one product's settings in memory. It holds plain fields, a Properties table, and two maps
 * from operator id to trigger lists, one for subscribe and one for unsubscribe. Adding a trigger
 * creates the list for a new spId on first use. Removing one leaves the list in its map even when
 * it is emptied, so that spId still appears in getTriggerOperators. isSubCmd and isUnSubCmd read
 * the relevant list through the getters and return true at the first trigger whose match call
 * accepts the command and destination.
 */
package com.brivavex.ms.server.logic.product.concrete;

import com.brivavex.ms.server.logic.product.Product;
import com.brivavex.ms.util.Trigger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * 该类提供了对一个产品的配置,产品可能是包月相关的,也可能是计次收费相关的
 *
 */
public class XmlProduct implements Product {

	String productid;
	String description;
	String notifyUrl;
	String charger;
	boolean isSubProduct ;
	
	boolean canSubbyMO = false;
	
	/**
	 * Holds the free-form string properties; Properties.setProperty throws NullPointerException
	 * for a null name or value.
	 */
	Properties props = new Properties();
	
	/**
	 * Keyed by spId; each list keeps triggers in insertion order and can hold duplicates, since
	 * add does not check for them.
	 */
	HashMap<String,ArrayList<Trigger>> subTriggerList = new HashMap<String,ArrayList<Trigger>> ();
	HashMap<String,ArrayList<Trigger>> unSubTriggerList = new HashMap<String,ArrayList<Trigger>> ();
	

	/**
	 * 根据产品id,产品描述,通知地址,收费方来得到产品
	 **/
	public XmlProduct(String id,String description,String notifyUrl,String charger,boolean issub,boolean canSubByMO){
		this.productid = id;
		this.description = description;
		this.notifyUrl = notifyUrl;
		this.charger = charger;
		this.isSubProduct = issub;
		this.canSubbyMO = canSubByMO;
	}

	
	
	public String getCharger() {
		return charger;
	}

	public void setCharger(String c) {
		charger = c;
	}

	public void addSubTrigger(String spId, Trigger t) {
		if(subTriggerList.get(spId) == null) subTriggerList.put(spId, new ArrayList<Trigger>());
		subTriggerList.get(spId).add(t);
	}

	public void addUnSubTrigger(String spId,Trigger t) {
		if(unSubTriggerList.get(spId) == null) unSubTriggerList.put(spId, new ArrayList<Trigger>());
		unSubTriggerList.get(spId).add(t);
	}




	public String getDescription() {

		return description;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public String getProductId() {
		return this.productid;
	}

	public String getProperty(String name) {
		return props.getProperty(name);
	}

	public String getProperty(String name,String defalutValue) {
		return props.getProperty(name, defalutValue);
	}

	public Trigger[] getSubTriggers(String spId)  {
		// toArray gives a new array, so changing it leaves the stored list alone; an spId with no
		// list gives null, not an empty array.
		return (subTriggerList.get(spId) != null)? subTriggerList.get(spId).toArray(new Trigger[0]):null;
	}

	/**
	 * Lists the spIds that have subscribe or unsubscribe triggers, each once.
	 */
	public String[] getTriggerOperators() {
		HashSet<String> spIds = new HashSet<String>(subTriggerList.keySet());
		spIds.addAll(unSubTriggerList.keySet());
		return spIds.toArray(new String[0]);		
	}

	public Trigger[] getUnSubTriggers(String spId)  {
		return (unSubTriggerList.get(spId) != null)? unSubTriggerList.get(spId).toArray(new Trigger[0]):null;
	}

	public boolean isSubCmd(String spId,String cmd, String toicp, boolean ignoreCase) {
		// A null cmd or toicp, or an spId with no triggers, gives false without calling any
		// trigger.
		if(cmd == null  || toicp == null) return false;
		Trigger[] ts = this.getSubTriggers(spId);
		if(ts == null) return false;
		for(Trigger t:ts){
			if(t.match(cmd,toicp,ignoreCase)) return true;
		}
		return false;
	}

	public boolean isSubProduct() {
		return isSubProduct;
	}

	public boolean isUnSubCmd(String spId,String cmd, String toicp, boolean ignoreCase) {
		if(cmd == null  || toicp == null) return false;
		Trigger[] ts = this.getUnSubTriggers(spId);
		if(ts == null) return false;
		for(Trigger t:ts){
			if(t.match(cmd,toicp,ignoreCase)) return true;
		}
		return false;
	}

	public Enumeration propertyNames() {
		// Lists only the names stored through setProperty, as the keys of the Properties table.
		return props.keys();
	}

	public void removeSubTrigger(String spId, Trigger subTrigger)  {
		ArrayList<Trigger> list = subTriggerList.get(spId);
		// Removes only the first equal entry, so a trigger added twice needs two calls to remove
		// it.
		if(list != null) list.remove(subTrigger);
	}

	public void removeUnSubTrigger(String spId,Trigger unSubTrigger)  {
		ArrayList<Trigger> list = unSubTriggerList.get(spId);
		if(list != null) list.remove(unSubTrigger);
	}

	public void setProductId(String productid) {
		this.productid = productid;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setNotifyUrl(String notifyurl) {
		this.notifyUrl = notifyurl;
	}

	public void setProperty(String name, String value) {
		this.props.setProperty(name,value);
	}

	public void setSubProduct(boolean isSubProduct) {
		this.isSubProduct = isSubProduct;
	}



	public void setCanSubByMO(boolean cansubbymo) {
		this.canSubbyMO = cansubbymo;
	}



	public boolean getCanSubByMO() {
		return canSubbyMO;
	}

}
