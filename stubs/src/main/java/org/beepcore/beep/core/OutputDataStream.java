// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An outgoing message: MIME-style headers and a body given whole at construction.
 */
public class OutputDataStream {

	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final byte[] body;

	OutputDataStream(byte[] body) {
		this.body = body;
	}

	public void setHeaderValue(String name, String value) {
		headers.put(name, value);
	}

	/** The body is complete from the start; kept for the callers. */
	public void setComplete() {
	}
}
