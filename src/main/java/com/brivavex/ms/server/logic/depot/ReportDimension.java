/*
 * Defines a status dimension with one report granula and a static label map, and exposes status
 * code constants for callers.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class ReportDimension extends Dimension {
	
	public static final String report = "report"; 
    
	
	//状态
	public static final String ALLSTATUS="INITIAL";	//全部
	
	
	/**
	 * Constant names differ from their codes: ALLSTATUS holds INITIAL, ERROR holds SENDERR and
	 * RELIVRD_STR holds REDLIVR.
	 */
	public static final String ERROR="SENDERR";	//错误报告
	
	public static final String DELIVER_STR="DELIVRD";
	
	public static final String RESUCCESSED = "RESUCCESSED";
	
	public static final String RELIVRD_STR="REDLIVR";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public ReportDimension(){
		super("状态");
		this.columnLength = 64;
		this.granulas.put(report,"null");
		
		map.put(report,"状态"); 
	}
	
	public String getGranulaDisplayName(String granula){
		
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
}
