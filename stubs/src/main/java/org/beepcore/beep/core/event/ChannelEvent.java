// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core.event;

import java.util.EventObject;

import org.beepcore.beep.core.Channel;

/** Its source is the channel. */
public class ChannelEvent extends EventObject {

	public ChannelEvent(Channel channel) {
		super(channel);
	}
}
