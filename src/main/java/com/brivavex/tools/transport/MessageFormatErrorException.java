/*
 * Thrown for a frame the factory cannot parse; the reader skips that frame.
 */
package com.brivavex.tools.transport;

public class MessageFormatErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageFormatErrorException(String message) {
		super(message);
	}
}
