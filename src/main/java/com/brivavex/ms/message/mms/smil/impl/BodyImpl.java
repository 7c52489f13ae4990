/*
 * Stores a SMIL body as an ordered list of par entries. configure builds one ParImpl per child
 * element, looking inside a leading seq element when one is present. getConfig writes the pars
 * directly under a body element, with no seq wrapper.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Body;
import com.brivavex.ms.message.mms.smil.Par;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.List;
import java.util.Vector;

public class BodyImpl implements Body {
	private List ParList = null;

	protected BodyImpl() {
		ParList = new Vector();
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("body", "");
		for (int x = 0; x < ParList.size(); x++) {
			Par p = (Par) ParList.get(x);
			ret.addChild(p.getConfig());
		}

		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		Configuration[] ParsConf = c.getChildren();
		// When the first child is a seq, only its children are read and any siblings after it are
		// skipped.
		if (ParsConf.length < 1) {
			return;
		}
		if (ParsConf[0].getName().equals("seq")) {
			ParsConf = ParsConf[0].getChildren();
		}
		// Every child is parsed as a par whatever its element name, and the new entries are
		// appended to any already in the list.
		for (int x = 0; x < ParsConf.length; x++) {
			Par p = new ParImpl();
			p.configure(ParsConf[x]);
			ParList.add(p);
		}
	}

	/* Body section */
	public Par[] getPar() {
		// Returns a new array in list order. The index methods below follow java.util.List rules:
		// addPar accepts size() to append, and the others need an existing index.
		Par[] ret = new Par[ParList.size()];
		for (int x = 0; x < ret.length; x++) {
			ret[x] = (Par) ParList.get(x);
		}
		return ret;
	}

	public Par getPar(int Index) {
		return (Par) ParList.get(Index);
	}

	public void addPar(int Index, Par N) {
		ParList.add(Index, N);
	}

	public Par putPar(int Index, Par N) {
		return (Par) ParList.set(Index, N);
	}

	public Par removePar(int Index) {
		return (Par) ParList.remove(Index);
	}
}
