/*
 * Represents a SMIL text element with src, region, optional alt and name/value param children,
 * converted to and from a "text" configuration node. The src value is the file id that
 * SmilImpl.getRefFiles collects. Params live in a table keyed by name, so a repeated name keeps
 * its last value.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.Enumeration;
import java.util.Hashtable;

public class SmilText implements SmilRefData{
	private String Alt = null;
	private String Src = null;
	private String RegionName = null;
	/**
	 * Param name to value; Hashtable rejects null keys and values.
	 */
	private Hashtable Params = null; 
	protected SmilText(){
		Params = new Hashtable();
	}
	/**
	 * Attributes are written only when non-null, and each param becomes its own "param" child in
	 * Hashtable order.
	 */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("text","");
		if(Src != null){
			ret.setAttribute("src",Src);
		}
		if(RegionName != null){
			ret.setAttribute("region",RegionName);
		}
		if(Alt != null){
			ret.setAttribute("alt",Alt);
		}
		Enumeration ParamNames = Params.keys();
		while(ParamNames.hasMoreElements()){
			String ParamName = (String)ParamNames.nextElement();
			String ParamValue = (String)Params.get(ParamName);
			DefaultConfiguration reta = new DefaultConfiguration("param","");
			reta.setAttribute("name",ParamName);
			reta.setAttribute("value",ParamValue);
			ret.addChild(reta);
		}
		return ret;
	}
	public void configure(Configuration c) throws ConfigurationException {
		try{
			Alt = c.getAttribute("alt");
		}catch(ConfigurationException E){}
		
		Src = c.getAttribute("src");
		// A missing region falls back to "Text".
		RegionName = c.getAttribute("region","Text");
		Configuration[] paramconf = c.getChildren("param");
		// Params are added to the existing table without clearing it, so configuring twice merges
		// them.
		for(int x1=0;x1<paramconf.length;x1++){
			// Name and value are read without the catch used for alt, so any exception from a
			// missing attribute propagates.
			Params.put(paramconf[x1].getAttribute("name") ,paramconf[x1].getAttribute("value"));
		}
	}
	public String getFileID() {
		return Src;
	}
	public String getRegionName() {
		return RegionName;
	}
	public String getAlt(){
		return Alt;
	}
	public void setFileID(String N){
		Src = N;
	}
	public void setRegionName(String N) {
		RegionName = N;
	}
	public void setAlt(String N) {
		Alt = N;
	}
	public int getType(){
		return 2;
	}
}
