/*
 * Defines an operator dimension with operator, node and fee code granulas plus a feeprice
 * attachment defaulting to 0. Labels come from a per-instance map. Display values are resolved
 * against the operator that XmlOperatorNodeManager returns for this dimension's current operator
 * value.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.ms.server.logic.operator.Node;
import com.brivavex.ms.server.logic.operator.Operator;
import com.brivavex.ms.server.logic.operator.OperatorNodeManager;
import com.brivavex.ms.server.logic.operator.concrete.XmlOperatorNodeManager;
import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class OperatorDimension extends Dimension
{
	public static final String operator = "operator";
	public static final String node = "node";
	public static final String feecode = "feecode";
	public static final String feeprice = "feeprice";
	
	/**
	 * An instance field, unlike the static label maps of the sibling dimensions, so each
	 * OperatorDimension carries its own copy.
	 */
	private HashMap <String,String> namesMap = new HashMap<String,String>();
	
	public OperatorDimension()
	{
		super("运营商");
		this.columnLength = 64;
		this.setDimensionUniqueName("operator");
		this.granulas.put(operator,"null");
		this.granulas.put(node,"null");
		this.granulas.put(feecode,"null");
		
		this.attachments.put(feeprice,new Float(0));
		
		namesMap.put(operator,"运营商");
		namesMap.put(node,"接入点");
		namesMap.put(feecode,"计费代码");
		namesMap.put(feeprice,"价格(元)");
		
	}
	
	/**
	 * 在报表显示名称的替换
	 */
	public String getGranulaDisplayName(String granula)
	{
		String s = namesMap.get(granula);
		if(s == null) s = granula;
		return s;
	}
	
	
	
	public String getDisplayValue(String granula,String value)
	{
		OperatorNodeManager m = XmlOperatorNodeManager.getInstance();
		if(m != null)
		{
			// The operator is looked up for every granula; the node branch needs it because a node
			// is found only within its operator, and a missing operator leaves the raw value.
			Operator o = m.getOperator(this.getValue("operator"));
			if("operator".equals(granula) && o!= null)
			{
				return o.getDisplayName();
			}else if("node".equals(granula) && o != null)
			{
				Node n = o.getNode(value);
				if(n != null) return n.getName();
			}
		}
		return value;
	}
	

}
