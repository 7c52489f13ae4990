/*
 * Lets a component take its settings from one Configuration node, failing with
 * ConfigurationException.
 */
package com.brivavex.tools.configuration;

public interface Configurable {

	void configure(Configuration conf) throws ConfigurationException;
}
