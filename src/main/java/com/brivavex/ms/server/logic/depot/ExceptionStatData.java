/*
 * Holds exception statistics counters. It seeds the inherited data map with zeros for the three
 * message counts and the bill count, plus a Long information fee. Fields are labelled through a
 * static name map, and each read and write of that map synchronizes on it.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.StatData;

import java.util.HashMap;

public class ExceptionStatData extends StatData {
	
	public static final String recv_num = "recv_num";
	public static final String fee_num = "fee_num";
	public static final String recv_fee_num = "recv_fee_num";
	public static final String smc_num = "smc_num";
	public static final String xinxifei = "xinxifei";

	public static final HashMap<String,String> names = new HashMap<String,String>();

	public ExceptionStatData(){
		super();
		
		map.put(recv_num, new Integer(0));
		map.put(fee_num, new Integer(0));
		map.put(recv_fee_num, new Integer(0));
		map.put(smc_num, new Integer(0)); 
		map.put(xinxifei, new Long(0));
		
		synchronized(names){
		names.put(recv_num,"接收方条数");
		names.put(fee_num,"计费方条数");
		names.put(recv_fee_num,"接收计费一致条数");
		names.put(smc_num,"话单数");
		names.put(xinxifei,"信息费");
		}
		
	}
	
	
	public String getFieldDisplayName(String field)
	{
		String v;
		synchronized(names){
			v = names.get(field);
		}
		if(v == null) v = field;
		return v;
	}
	/**
	 * Builds a fresh instance, which already holds the zeroed defaults, then overwrites it with
	 * every data field of this object and afterwards with every expression and its current value.
	 */
	@Override
	public StatData clone()
	{
		ExceptionStatData d = new ExceptionStatData();
		String[] keys = this.getAllDataField();
		for(int i=0;i<keys.length;i++)
		{
			d.setValue(keys[i],this.getValue(keys[i]));
		}
		String[] exps = this.getAllExpression();
		for(int j=0;j<exps.length;j++)
		{
			d.addExpression(exps[j],this.getValueOfExpression(exps[j]));
		}
		return d;
	}

}
