/*
 * Image reference with a source id, region name and alt text. These fields are read from and
 * written to the src, region and alt attributes of an img element.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

public class SmilImage implements SmilRefData {
	private String Alt = null;

	private String Src = null;

	private String RegionName = null;

	protected SmilImage() {
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("img", "");

		// Null fields are omitted; an empty alt is still written because only null is checked.
		if (Src != null)
			ret.setAttribute("src", Src);
		if (RegionName != null)
			ret.setAttribute("region", RegionName);
		if (Alt != null)
			ret.setAttribute("alt", Alt);
		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		// When absent, alt defaults to empty and region to "Image", so getConfig then writes both
		// attributes; src has no default.
		Alt = c.getAttribute("alt", "");
		Src = c.getAttribute("src");
		RegionName = c.getAttribute("region", "Image");
	}

	/* SmilImage section */
	public String getFileID() {
		return Src;
	}

	public String getRegionName() {
		return RegionName;
	}

	public String getAlt() {
		return Alt;
	}

	public void setFileID(String N) {
		Src = N;
	}

	public void setRegionName(String N) {
		RegionName = N;
	}

	public void setAlt(String N) {
		Alt = N;
	}

	/* SmilImage section */
	public int getType() {
		return SmilRefData.IMAGE;
	}

}
