// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.util.Map;

/**
 * A received message's headers and body; the whole frame has arrived before it is handed out.
 */
public class InputDataStream {

	final Map<String, String> headers;
	final byte[] body;
	private final InputDataStreamAdapter adapter;

	InputDataStream(Map<String, String> headers, byte[] body) {
		this.headers = headers;
		this.body = body;
		this.adapter = new InputDataStreamAdapter(this);
	}

	public InputDataStreamAdapter getInputStream() {
		return adapter;
	}
}
