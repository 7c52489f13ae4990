/*
 * Defines an action dimension with type and item granulas whose keys resolve to Chinese labels
 * through a static map, falling back to the key itself.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class ActionDimension extends Dimension
{
	public static final String type = "actiontype";
	public static final String item = "actionitem";

	/**
	 * Static, so every instance shares it and each construction re-puts the same two entries.
	 */
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public ActionDimension()
	{
		super("动作");
		columnLength = 32;
		
		this.granulas.put(type,"null");
		this.granulas.put(item,"null");
		
		map.put(type,"动作类型");
		map.put(item,"动作条目");
	}
	
	
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}




}
