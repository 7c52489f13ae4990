package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.RootLayout;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

public class RootLayoutImpl implements RootLayout {
	private int Width = 0;

	private int Height = 0;

	protected RootLayoutImpl() {
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("root-layout", "");

		// Negative values are written as percentages, so -100 is written as "100%".
		if (Width >= 0)
			ret.setAttribute("width", "" + Width);
		else
			ret.setAttribute("width", "" + -Width + "%");

		if (Height >= 0)
			ret.setAttribute("height", "" + Height);
		else
			ret.setAttribute("height", "" + -Height + "%");
		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		// Read through RegionImpl.parseScale, so a percentage comes back negative as getConfig
		// writes it and a px unit is ignored. An absent attribute defaults to 160 by 120.
		Width = RegionImpl.parseScale(c.getAttribute("width", "160"));
		Height = RegionImpl.parseScale(c.getAttribute("height", "120"));
	}

	/* RootLayout section */
	public void setWidth(int N) {
		Width = N;
	}

	public void setHeight(int N) {
		Height = N;
	}

	public int getWidth() {
		return Width;
	}

	public int getHeight() {
		return Height;
	}
}
