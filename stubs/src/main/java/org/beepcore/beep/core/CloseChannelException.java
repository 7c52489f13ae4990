// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

public class CloseChannelException extends BEEPError {

	public CloseChannelException(int code, String diagnostic) {
		super(code, diagnostic, null);
	}
}
