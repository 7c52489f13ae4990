// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core.event;

public interface ChannelListener {

	void channelStarted(ChannelEvent event);

	/** Fires for each channel when its session ends. */
	void channelClosed(ChannelEvent event);
}
