// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.nio.charset.StandardCharsets;

/**
 * An error code with its diagnostic; getMessage() is the diagnostic.
 */
public class BEEPError extends BEEPException {

	private final int code;

	public BEEPError(int code, String diagnostic, String xmlLang) {
		super(diagnostic);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Reads an ERR message: the code travels in the "code" header, the diagnostic as the UTF-8 body.
	 */
	protected static BEEPError convertMessageERRToException(Message message) throws BEEPException {
		InputDataStream data = message.getDataStream();
		String code = data.getInputStream().getHeaderValue("code");
		try {
			return new BEEPError(Integer.parseInt(code), new String(data.body, StandardCharsets.UTF_8), null);
		} catch (NumberFormatException e) {
			throw new BEEPException("malformed ERR message, code [" + code + "]");
		}
	}
}
