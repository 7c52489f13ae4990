// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

public class BEEPException extends Exception {

	public BEEPException(String message) {
		super(message);
	}
}
