/*
 * Regions keyed by id plus one root layout; getRegion's create flag decides whether an unknown id
 * yields a region or null.
 */
package com.brivavex.ms.message.mms.smil;

public interface Layout extends SmilObject {
	public Region[] getRegion();

	public Region getRegion(String Id);
	
	public Region getRegion(String id, boolean create);

	public RootLayout getRootLayout();

	public Region putRegion(Region N);

	public Region removeRegion(String Name);
}
