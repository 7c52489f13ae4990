/*
 * Contract for a stamp entry that binds a stamp id, spid, province and description to a cmd/toicp
 * pair with a case flag. Match tests an incoming cmd and toicp against that pair. The cmd and
 * toicp setters may reject a value with IllegalArguException.
 */
package com.brivavex.ms.server.logic.stamp;

import com.brivavex.ms.exception.IllegalArguException;

public interface StampItem {
	
	public final static String PRODUCT_TYPE = "product" ; 
	
	public final static String CHANNEL_TYPE = "channel" ; 
	
	public void setStampId(String stampid);
	
	public String getStampId();
	
	public void setDesc(String desc) ;
	
	public String getDesc();
	
	public void setSpid(String spid);
	
	public String getSpid();
	
	public void setToicp(String toicp) throws IllegalArguException ;
	
	public String getToicp();
	
	public String getShowToicp();
	
	public void setProvince(String prov);
	
	public String getProvince();
	
	public boolean isIgnoreCase();
	
	public void setIgnoreCase(boolean ignoreCase);
	
	public void setCmd(String cmd) throws IllegalArguException ;
	
	public String getCmd();
	
	public String getShowCmd();
	
	public boolean match(String cmd,String toicp,boolean ignoreCase) ;
}
