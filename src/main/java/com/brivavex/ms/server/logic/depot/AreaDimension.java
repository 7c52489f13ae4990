/*
 * Defines a region dimension with province and city granulas plus two numeric attachments, and
 * labels both the granulas and the attachments through one static map, returning the key when no
 * label exists.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class AreaDimension extends Dimension
{
	public static final String province = "province";
	public static final String city = "city";
	
	public static final String slientnum = "slientnum";
	public static final String highprice = "highprice";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();

	public AreaDimension()
	{
		super("地区");
		columnLength = 32;
		
		this.setDimensionUniqueName("area");
		
		this.granulas.put(province,"null");
		this.granulas.put(city,"null");
		
		// slientnum defaults to Integer 5 and highprice to Float 1.5; the map below labels these
		// keys too, so getGranulaDisplayName also serves the attachments.
		this.attachments.put(slientnum,new Integer(5));
		this.attachments.put(highprice,new Float(1.5));
		
		map.put(province,"省份");
		map.put(city,"城市");
		
		map.put(slientnum,"沉默条数");
		map.put(highprice,"高资费(元)");
		
		
	}
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
	
}
