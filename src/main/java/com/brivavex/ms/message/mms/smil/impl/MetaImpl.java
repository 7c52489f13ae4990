/*
 * Holds the name and content of one meta element, read from and written to its name and content
 * attributes.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Meta;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

public class MetaImpl implements Meta {
	private String Name = null;

	private String Content = null;

	protected MetaImpl() {
	}

	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("meta", "");

		// Null fields are omitted, so a meta read without content is written back without one too.
		if (Name != null)
			ret.setAttribute("name", Name);
		if (Content != null)
			ret.setAttribute("content", Content);

		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		// Missing attributes become null rather than an empty value.
		Name = c.getAttribute("name", null);
		Content = c.getAttribute("content", null);
	}

	public void setName(String N) {
		Name = N;
	}

	public void setContent(String N) {
		Content = N;
	}

	public String getName() {
		return Name;
	}

	public String getContent() {
		return Content;
	}
}
