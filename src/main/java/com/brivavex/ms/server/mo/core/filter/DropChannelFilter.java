/*
 * After stamping, sets property STATUS_ONLY to "true" on messages whose channel starts with a
 * listed prefix; the message is always returned, never dropped. init adds the one prefix.
 */
package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.server.mo.core.MOFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 对这些通道上的用户发出的MO,
 * 在MO中设置STATUS_ONLY为true.
 */
public class DropChannelFilter implements MOFilter{

	protected List<String> channels = new ArrayList<String>();
	public void init() {
		channels.add("Phone_LEMON_LEMON045");		
	}

	public MOMessage doFilter(MOMessage message, boolean beforeStamp) {

		if(beforeStamp) return message;
		
		// Any error, such as a null channel, is printed, and the message passes on unchanged.
		try{
			Iterator<String> it = channels.iterator();
			while(it.hasNext()){
				String ch = it.next();
				if(message.getChannel().startsWith(ch)){
					message.setProperty("STATUS_ONLY","true");
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return message;
	}
	

	public String getName() {
		return "DropChannelFilter";
	}

	

}
