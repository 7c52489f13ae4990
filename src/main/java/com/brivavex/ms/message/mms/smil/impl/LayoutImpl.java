/*
 * Keeps the regions of a layout in a Hashtable keyed by region id, plus an optional root layout.
 * configure reads one root-layout child and every region child. getConfig writes the root first,
 * then the regions in the table's enumeration order, which need not match the order they were read
 * in. One lookup always returns a region, making a detached one for an unknown id; the other can
 * return null.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Layout;
import com.brivavex.ms.message.mms.smil.Region;
import com.brivavex.ms.message.mms.smil.RootLayout;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.util.Enumeration;
import java.util.Hashtable;

public class LayoutImpl implements Layout {
	/**
	 * Keys are region ids, so a region put or read with an id already present replaces the earlier
	 * one.
	 */
	private Hashtable RegionTable = null;

	protected RootLayout Root = null;

	protected LayoutImpl() {
		RegionTable = new Hashtable();
	}

	/* SmilObject section */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("layout", "");

		if (Root != null) {
			ret.addChild(Root.getConfig()); // 非空root时才添加
		}
		Enumeration RegionEle = RegionTable.elements();
		while (RegionEle.hasMoreElements()) {
			Region R = (Region) RegionEle.nextElement();
			ret.addChild(R.getConfig());

		}
		return ret;
	}

	public void configure(Configuration c) throws ConfigurationException {
		Configuration RootConf = c.getChild("root-layout");
		// Root is replaced on every configure, so a root layout set earlier is discarded.
		Root = new RootLayoutImpl();
		Root.configure(RootConf);
		Configuration[] RegionsConf = c.getChildren("region");
		for (int x = 0; x < RegionsConf.length; x++) {
			RegionImpl r = new RegionImpl();
			r.configure(RegionsConf[x]);
			String K = r.getId();
			RegionTable.put(K, r);
		}
	}

	/* Layout section */
	public Region putRegion(Region N) {
		// Returns the region that was displaced, or N itself when the id was new.
		Region r = (Region) RegionTable.put(N.getId(), N);
		if (r != null) {
			return r;
		}
		return N;
	}

	public Region removeRegion(String Name) {
		return (Region) RegionTable.remove(Name);
	}

	public Region[] getRegion() {
		Region[] ret = new Region[RegionTable.size()];
		Enumeration RegionEle = RegionTable.elements();
		for (int x = 0; x < ret.length; x++) {
			ret[x] = (Region) RegionEle.nextElement();
		}
		return ret;
	}

	/**
	 * A null id is treated as "". An unknown id yields a new RegionImpl that is not added to the
	 * table, so it must be passed to putRegion to be kept.
	 */
	public Region getRegion(String Id) {
		if (Id == null) {
			Id = "";
		}

		Region r = (Region) RegionTable.get(Id);
		if (r == null) {
			r = new RegionImpl();
		}

		r.setId(Id);
		return r;
	}

	public Region getRegion(String id, boolean create) {
		if (create) {
			return this.getRegion(id);
		}
		// With create false, a null or unknown id gives null instead of a new region.
		if (id == null) {
			return null;
		}
		Region r = (Region) RegionTable.get(id);
		return r;
	}

	/**
	 * Created lazily so callers always get a root layout, even before configure has run.
	 */
	public RootLayout getRootLayout() {
		if (Root == null) {
			Root = new RootLayoutImpl();
		}
		return Root;
	}
}
