// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.nio.charset.StandardCharsets;

/**
 * A received request; answered once with sendRPY or sendERR.
 */
public class MessageMSG extends Message {

	MessageMSG(Channel channel, int msgno, InputDataStream data) {
		super(SessionImpl.MSG, channel, msgno, data);
	}

	public void sendRPY(OutputDataStream stream) throws BEEPException {
		channel.session.send(SessionImpl.RPY, channel.number, msgno, stream);
	}

	/** The code travels in the "code" header, the diagnostic as the UTF-8 body. */
	public void sendERR(int code, String diagnostic) throws BEEPException {
		OutputDataStream err = new OutputDataStream((diagnostic == null ? "" : diagnostic).getBytes(StandardCharsets.UTF_8));
		err.setHeaderValue("code", "" + code);
		channel.session.send(SessionImpl.ERR, channel.number, msgno, err);
	}
}
