// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

/**
 * A body from a String, encoded with the platform charset (the readers decode with it).
 */
public class StringOutputDataStream extends OutputDataStream {

	public StringOutputDataStream(String data) {
		super(data.getBytes());
	}
}
