/*
 * Defines a time dimension with month, day, hour and ten-minute granulas that permits range
 * selection, labeling each through a static map.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class MonthDayHourDimension extends Dimension
{
	public static final String month = "month";
	public static final String day = "day";
	public static final String hour = "hour";
	public static final String minute = "minute";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public MonthDayHourDimension()
	{
		super("时间");
		this.setDimensionUniqueName("dayhour");
		this.canRangeSelect = true;
		
		this.granulas.put(month,"null");
		this.granulas.put(day,"null");
		this.granulas.put(hour,"null");
		this.granulas.put(minute,"null");
		
		
		map.put(month,"年月");
		map.put(day,"天");
		map.put(hour,"小时");
		map.put(minute,"十分");
		
		
	}
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
	
	/**
	 * Minute values render as a ten-minute span: "5" parses to 50 and returns "50~59". If parsing
	 * fails the raw value comes back, as it does for month, day and hour.
	 */
	public String getDisplayValue(String granula,String value)
	{
		if(granula.equals(minute))
		{
			try{
				int i = Integer.parseInt(value)*10;
				return  i + "~" + (i+9);
			}catch(Exception e)
			{
				return value;
			}
		}else
		{
			return value;
		}
	}
}
