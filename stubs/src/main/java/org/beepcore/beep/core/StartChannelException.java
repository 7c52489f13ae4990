// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

public class StartChannelException extends BEEPError {

	public StartChannelException(int code, String diagnostic) {
		super(code, diagnostic, null);
	}
}
