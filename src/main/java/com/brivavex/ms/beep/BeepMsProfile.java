package com.brivavex.ms.beep;

import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.CloseChannelException;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.core.RequestHandler;
import org.beepcore.beep.core.SessionTuningProperties;
import org.beepcore.beep.core.StartChannelException;
import org.beepcore.beep.core.StartChannelListener;

/**
 * A BEEP profile served by BeepServer: every channel started with getUri() sends its MSGs to
 * receiveMSG.
 */
public abstract class BeepMsProfile implements StartChannelListener, RequestHandler {

	public abstract String getUri();

	public abstract SessionTuningProperties getSessionTuningProperties();

	public abstract void receiveMSG(MessageMSG msg);

	/**
	 * Returns the listener to register for uri; the profile itself. cfg is unused (BeepServer
	 * passes null).
	 */
	public StartChannelListener init(String uri, Object cfg) {
		return this;
	}

	public void startChannel(Channel channel, String encoding, String data) throws StartChannelException {
		channel.setRequestHandler(this);
	}

	public void closeChannel(Channel channel) throws CloseChannelException {
		channel.setRequestHandler(null);
	}
}
