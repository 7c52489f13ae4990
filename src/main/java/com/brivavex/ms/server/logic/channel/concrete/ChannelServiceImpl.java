/*
 * Checks the channel of an outgoing MT message against the ChannelManager given to
 * setChannelManager and sets the message's CHANNEL_RATE property; init does nothing.
 */
package com.brivavex.ms.server.logic.channel.concrete;

import com.brivavex.ms.exception.ChannelNotValidException;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.server.logic.channel.ChannelItem;
import com.brivavex.ms.server.logic.channel.ChannelManager;
import com.brivavex.ms.server.mt.core.ChannelService;

public class ChannelServiceImpl implements ChannelService {
	
	private ChannelManager cmgr;
	
	public void setChannelManager(ChannelManager c) {
		cmgr = c;
	}
	
	public void init() {
		
	}

	/**
	 * Unknown channels return with no property set; a missing item or a status other than
	 * STATUS_USING throws. A SHARE item with rate 30 sets CHANNEL_RATE to 30, any other type sets
	 * 0.
	 */
	public void doChannelByMTMessage(MTMessage message) throws ChannelNotValidException {
		if(message == null) {
			throw new ChannelNotValidException("message or channel is null");
		}
		
		String channelId = message.getChannel();
		if(ChannelManagerImpl.isUnknownChannel(channelId)) {
			return;
		}
		ChannelItem ci = cmgr.getChannelItem(channelId);
		if (ci == null) {
			throw new ChannelNotValidException("[channel:"+channelId+"] not Exists");
		}
		if(ci.getStatus() == null || !ci.getStatus().equals(com.brivavex.ms.server.logic.channel.ChannelItem.STATUS_USING)) {
			throw new ChannelNotValidException("[channel:"+channelId+"] [stauts:"+ci.getStatus()+"] is not Valid");
		}
		// A null share type throws NullPointerException here.
		if(ci.getFenchengType().equals(com.brivavex.ms.server.logic.channel.ChannelItem.TYPE_SHARE)) {
			message.setProperty("CHANNEL_RATE", Integer.toString(ci.getFenchengRate()));
		} else {
			message.setProperty("CHANNEL_RATE", "0");
		}
	}
}
