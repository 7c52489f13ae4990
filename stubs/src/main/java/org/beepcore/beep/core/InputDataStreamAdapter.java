// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.io.InputStream;

/**
 * Reads a received message's body; the headers are readable at any time.
 */
public class InputDataStreamAdapter extends InputStream {

	private final InputDataStream data;
	private int pos = 0;

	InputDataStreamAdapter(InputDataStream data) {
		this.data = data;
	}

	/** Null when the header is absent. */
	public String getHeaderValue(String name) throws BEEPException {
		return data.headers.get(name);
	}

	public synchronized int read() {
		return pos < data.body.length ? data.body[pos++] & 0xff : -1;
	}

	public synchronized int read(byte[] b, int off, int len) {
		if (pos >= data.body.length) {
			return -1;
		}
		int n = Math.min(len, data.body.length - pos);
		System.arraycopy(data.body, pos, b, off, n);
		pos += n;
		return n;
	}

	/**
	 * Returns the bytes read (&gt;0) or -1 at the end of the message. The body is already here,
	 * so the timeout never applies.
	 */
	public int read(byte[] b, int off, int len, long timeout) {
		return read(b, off, len);
	}
}
