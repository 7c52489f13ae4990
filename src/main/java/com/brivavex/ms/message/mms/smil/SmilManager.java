/*
 * Entry point for SMIL documents. getInstance hands out one shared manager, which is created as
 * SmilManagerImpl on the first call. The manager parses a Smil from a stream or DataSource, writes
 * one back to a stream or DataSource, and creates empty Smil, Meta, Par, Region and reference
 * objects.
 */
package com.brivavex.ms.message.mms.smil;

import com.brivavex.ms.message.mms.smil.impl.SmilManagerImpl;
import com.brivavex.tools.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.xml.sax.SAXException;

public abstract class SmilManager {
	/**
	 * Public and writable, so a manager assigned here before the first getInstance call is
	 * returned instead of a new SmilManagerImpl.
	 */
	public static SmilManager self;

	public static SmilManager getInstance() {
		if (self != null) {
			return self;
		}
		self = new SmilManagerImpl();
		return self;
	}

	public abstract Smil buildSmil(InputStream is)
			throws ConfigurationException, IOException, SAXException;

	public abstract Smil buildSmil(DataSource ds)
			throws ConfigurationException, IOException, SAXException;

	public abstract void exportSmil(Smil oSmil, OutputStream os)
			throws ConfigurationException, IOException, SAXException;

	public abstract DataSource exportSmil(Smil oSmil)
			throws ConfigurationException, IOException, SAXException;

	public abstract Smil newSmil();

	public abstract Meta newMeta(String name);

	public abstract Par newPar();

	public abstract Region newRegion(String id);

	public abstract SmilRefData newRefData(String type, String fileId);
}
