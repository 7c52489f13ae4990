/*
 * Defines a time dimension with month and day granulas that permits range selection, labeling them
 * through a static map.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class MonthDayDimension extends Dimension
{
	public static final String month = "month";
	public static final String day = "day";
	public static final String hour = "hour";
	public static final String minute = "minute";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public MonthDayDimension()
	{
		super("时间");
		this.setDimensionUniqueName("monthday");
		this.canRangeSelect = true;
		
		this.granulas.put(month,"null");
		this.granulas.put(day,"null");
		
		map.put(month,"年月");
		map.put(day,"天");
		
	}
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
	
	/**
	 * A minute value n is shown as the span n*10 to n*10+9, so "3" becomes "30~39"; a non-numeric
	 * value, or any other granula, is returned unchanged.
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
