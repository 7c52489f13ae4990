/*
 * Root of a SMIL document: named Meta entries, one Layout, one Body and the Hashtable returned by
 * getRefFiles.
 */
package com.brivavex.ms.message.mms.smil;

import java.util.Hashtable;

public interface Smil extends SmilObject {
	public Meta[] getMeta();

	public Meta getMeta(String name);

	public Meta putMeta(Meta meta);

	public Meta removeMeta(String name);

	public Layout getLayout();

	public Body getBody();

	public Hashtable getRefFiles();
}
