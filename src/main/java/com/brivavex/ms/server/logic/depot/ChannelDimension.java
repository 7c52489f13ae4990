/*
 * Defines a channel dimension whose type, group and item granulas form a hierarchy, plus a
 * splitrate attachment defaulting to 0. getDisplayValue asks the ChannelManager singleton for a
 * description. It uses the values this dimension holds for the higher levels to find groups and
 * items, and formats the result as desc[value]. Any miss, including a null manager, returns the
 * raw value.
 */
package com.brivavex.ms.server.logic.depot;

import com.brivavex.ms.server.logic.channel.ChannelCategory;
import com.brivavex.ms.server.logic.channel.ChannelGroup;
import com.brivavex.ms.server.logic.channel.ChannelItem;
import com.brivavex.ms.server.logic.channel.ChannelManager;
import com.brivavex.ms.server.logic.channel.concrete.ChannelManagerImpl;
import com.brivavex.tools.statistics.Dimension;

import java.util.HashMap;

public class ChannelDimension extends Dimension{
	
	public static final String type = "channeltype";
	public static final String group = "channelgroup";
	public static final String item = "channelitem";
	public static final String rate = "splitrate";
	
	public static final HashMap<String,String> map = new HashMap<String,String>();
	
	
	public ChannelDimension(){
		super("渠道");
		this.setDimensionUniqueName("channel");
		
		this.granulas.put(type,"null");
		this.granulas.put(group,"null");
		this.granulas.put(item,"null");
		
		this.attachments.put(rate,new Float(0));
	
		map.put(type,"渠道类型");
		map.put(group,"渠道组");
		map.put(item,"渠道项");
		map.put(rate,"分成比率");
 	}
	
	public String getGranulaDisplayName(String granula)
	{
		String v = map.get(granula);
		if(v == null) v = granula;
		return v;
	}
	
	
	public String getDisplayValue(String granula,String value)
	{
		ChannelManager cm = ChannelManagerImpl.getInstance();
		if(cm != null)
		{
			if(type.equals(granula))
			{
				ChannelCategory cc = cm.getChannelCategory(value);
				if(cc != null) return cc.getDesc()+"["+value+"]";
			}else if(group.equals(granula))
			{
				// A group is only found within its type, so without a type value the raw group
				// value is returned.
				if(this.getValue(type) != null)
				{
					ChannelGroup cg = cm.getChannelGroup(this.getValue(type),value);
					if(cg != null) return cg.getDesc()+"["+value+"]";
				}
			}else if(item.equals(granula))
			{
				if(this.getValue(type) != null && this.getValue(group) != null)
				{
					// The item key joins type, group and value with underscores: type "A", group
					// "B" and value "7" give "A_B_7".
					ChannelItem ci = cm.getChannelItem(this.getValue(type)+"_"+this.getValue(group)+"_"+value);
					if(ci != null) return ci.getDesc()+"["+value+"]";
				}
			}
		}
		return value;
	}

}
