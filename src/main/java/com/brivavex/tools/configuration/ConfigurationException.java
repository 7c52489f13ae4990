/*
 * Checked error for a missing or malformed configuration setting; it carries only a message.
 */
package com.brivavex.tools.configuration;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
