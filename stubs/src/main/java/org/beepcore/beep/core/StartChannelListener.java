// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

public interface StartChannelListener {

	void startChannel(Channel channel, String encoding, String data) throws StartChannelException;

	void closeChannel(Channel channel) throws CloseChannelException;
}
