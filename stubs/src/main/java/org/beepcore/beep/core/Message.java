// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

/**
 * A received message. Types: 1 MSG, 2 RPY, 3 ERR (this replacement sends no ANS or NUL).
 */
public class Message {

	final int type;
	final Channel channel;
	final int msgno;
	final InputDataStream data;

	Message(int type, Channel channel, int msgno, InputDataStream data) {
		this.type = type;
		this.channel = channel;
		this.msgno = msgno;
		this.data = data;
	}

	public int getMessageType() {
		return type;
	}

	public InputDataStream getDataStream() {
		return data;
	}

	public Channel getChannel() {
		return channel;
	}
}
