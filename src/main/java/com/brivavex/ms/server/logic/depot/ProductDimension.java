/*
 * Defines a single-granula product dimension that shows product values together with their name
 * from the XmlProductManager singleton.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.ms.server.logic.product.concrete.XmlProductManager;
import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class ProductDimension extends Dimension
{
	public static final String product = "product";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	public ProductDimension()
	{
		super("产品");
		this.columnLength = 16;
		this.granulas.put(product,"null");
		this.setDimensionUniqueName("product");
		map.put(product,"产品");
	
	}
	
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
	
	/**
	 * The granula argument is not consulted: any value with a known name renders as name[value],
	 * so name "X" and value "p1" give "X[p1]"; an unknown value or a null manager returns the
	 * value as is.
	 */
	public String getDisplayValue(String granula,String value)
	{
		XmlProductManager pm = XmlProductManager.getInstance();
		if(pm != null)
		{
			String name = pm.getProductDisplayName(value);
			if(name != null)
			{
				return name+"["+value+"]";
			}
		}
		return value;
	}
}
