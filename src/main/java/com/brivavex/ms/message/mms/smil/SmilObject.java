/*
 * Common base for SMIL objects: each is Serializable and exports itself as a Configuration tree
 * through getConfig, the reverse of configure.
 */
package com.brivavex.ms.message.mms.smil;

import com.brivavex.tools.configuration.Configurable;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;

import java.io.Serializable;

public interface SmilObject extends Serializable, Configurable {

	public Configuration getConfig() throws ConfigurationException;

}
