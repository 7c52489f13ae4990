/*
 * Audio reference with a source id and optional alt text, written as an audio element. It has no
 * region: setRegionName is ignored and getRegionName returns null.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

public class SmilAudio implements SmilRefData {
	private String Alt = null;

	private String Src = null;

	protected SmilAudio() {
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("audio", "");

		if (Src != null)
			ret.setAttribute("src", Src);
		if (Alt != null)
			ret.setAttribute("alt", Alt);
		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		// A ConfigurationException while reading alt is swallowed, leaving Alt unchanged; src is
		// read without that guard.
		try {
			Alt = c.getAttribute("alt");
		} catch (ConfigurationException E) {
		}
		Src = c.getAttribute("src");
	}

	/* SmilAudio section */
	public String getFileID() {
		return Src;
	}

	public String getAlt() {
		return Alt;
	}

	public void setFileID(String N) {
		Src = N;
	}

	public void setAlt(String N) {
		Alt = N;
	}

	/* SmilAudio section */
	public int getType() {
		// Matches the AUDIO slot that ParImpl's TestClasses table gives to this class.
		return SmilRefData.AUDIO;
	}

	public void setRegionName(String region) {
	}

	public String getRegionName() {
		return null;
	}
}
