/*
 * Defines a single-granula fee type dimension with a static label map and constants for the
 * monthly, per-item, free and second-charge fee codes.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class FeetypeDimension extends Dimension
{
	public static final String type = "feetype";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public static final String CODE_TYPE_MONTH ="MONTH";			// 按月付费
	public static final String CODE_TYPE_ITEM = "ITEM";			// 按项付费
	public static final String CODE_TYPE_FREE = "FREE";			// 免费
	public static final String CODE_TYPE_SUBITEM = "SUBITEM";	// 二次收费
	
	public FeetypeDimension()
	{
		super("计费类型");
		// A width of 8 is one more than the longest listed code, SUBITEM, at 7 characters.
		this.columnLength = 8;
		this.granulas.put(type,"null");
		
		this.setDimensionUniqueName("feetype");
		map.put(type,"类型");
		
	}
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
}
